package com.norsavia.internal2;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.Gravity;

import com.norsavia.secureinput.widget.SafeEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Computes character positions, text width, cursor position,
 * and horizontal scrolling.
 *
 */
public class TextLayoutEngine {
    /**
     * Cursor x measured from the left edge of the first char, before alignment and scrolling are
     * applied.
     */
    private float cursorOffset;
    private float overflowLead;
    private float overflowTrail;
    /**
     * Positive values shift the text left. clampScroll keeps this within [-overflowLead,
     * overflowTrail].
     */
    private float scrollOffset;
    private List<PriorityEntry> charList;
    private float alignOffset;
    final SafeEditText textView;

    /** When set, the next text update skips scrolling to the cursor. */
    boolean resetPending;

    private TextLayoutEngine(SafeEditText secureTextView) {
        this.textView = secureTextView;
    }

    public TextLayoutEngine(SafeEditText secureTextView, LayoutEngineToken token) {
        this(secureTextView);
    }

    /** @return Distance to shift all chars left when drawing. */
    public float getScrollLeft() {
        // Draw x of the first char is this value plus the left padding. It can be negative when
        // right or center alignment meets overflowing text.
        return alignOffset - scrollOffset;
    }

    /** @return Cursor x relative to scrollLeft() and the char array. */
    public float getCursorX() {
        return cursorOffset + alignOffset - scrollOffset;
    }

    /** Recompute the internal variables for a new text layout. */
    public void updateText(CharSequence text, boolean shuffle, int cursorPos) {
        // The layout must run first, because alignHorizontally, setCursorIndex and keepCharVisible
        // all read charList.
        if (shuffle) layoutShuffled(text);
        else layoutSequential(text);

        alignHorizontally();
        // cursorOffset must be set before keepCharVisible, which scrolls relative to it.
        setCursorIndex(cursorPos);
        // resetPending lasts for one update only. A skipped update keeps the old scrollOffset
        // instead of revealing the cursor.
        if (!resetPending) {
            keepCharVisible(cursorPos);
        } else {
            resetPending = false;
        }
    }

    /** Shift text by delta without changing cursor. */
    public void scrollBy(float delta) {
        scrollOffset += delta;
        // Clamping uses the overflow values from the last computeOverflow, which runs only inside
        // keepCharVisible.
        clampScroll();
    }

    /**
     * Returns a char boundary index in 0..charList.size(). Touches at or left of the first char,
     * and any touch on empty text, return 0.
     */
    public int charIndexAt(float touchX) {
        int count = 0;
        float right = alignOffset - scrollOffset;
        float left = alignOffset - scrollOffset;
        if (touchX <= left) return 0;
        for (; count < charList.size(); count++) {
            left = right;
            right += charList.get(count).weight;
            if (right > touchX) {
                count++;
                break;
            }
        }
        if (Math.abs(touchX - left) < Math.abs(right - touchX)) {
            count--;
        }
        return count;
    }

    // ---- Vertical position API ---- //

    /**
     * @return The height in pixels of a character.
     * There is no leading/kerning/descending added.
     */
    public float getFontHeight() {
        TextPaint paint = textView.getPaint();
        Paint.FontMetrics m = paint.getFontMetrics();
        // FontMetrics.top is negative (above the baseline) and bottom positive, so both are taken
        // as magnitudes and added.
        return Math.abs(m.top) + Math.abs(m.bottom);
    }

    /**
     * @return Distance from top of widget to top of characters.
     */
    public float getVerticalOffset() {
        int which = textView.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
        float usable = textView.getHeight() - textView.getExtendedPaddingTop()
                - textView.getExtendedPaddingBottom();
        float fontHeight = getFontHeight();
        float offset = 0;
        switch (which) {
            case Gravity.CENTER_VERTICAL:
                offset = usable / 2 - fontHeight / 2;
                break;
            case Gravity.TOP:
                offset = 0;
                break;
            case Gravity.BOTTOM:
                offset = usable - fontHeight;
                break;
            // With no vertical gravity bits the text sits at the top, the same as TOP.
            default:
                break;
        }
        return offset;
    }

    /**
     * @return Distance from top of widget to text baseline
     * which is top of the character array.
     */
    public float getBaselineOffset() {
        TextPaint paint = textView.getPaint();
        Paint.FontMetrics m = paint.getFontMetrics();
        // Adds the ascent above the baseline to the top-of-text offset to get the baseline y.
        return getVerticalOffset() + Math.abs(m.top);
    }

    // ---- private methods ---- //

    /**
     * Scroll the text so that character @pos appears
     * inside the visible area if possible.
     * Otherwise, scroll as little as necessary
     * to bring the character into view.
     */
    private void keepCharVisible(int pos) {
        float visibleWidth = textView.getWidth() - textView.getCompoundPaddingLeft()
                - textView.getCompoundPaddingRight();
        computeOverflow();
        // An exact float comparison works here because computeOverflow assigns the literal 0
        // whenever the text fits.
        if (overflowLead == 0 && overflowTrail == 0) {
            // no scrolling required if text fits completely
            scrollOffset = 0;
            return;
        }

        // Visible window in text coordinates: [textLeft, textLeft + visibleWidth].
        float textLeft = overflowLead + scrollOffset;
        // getCharLeft returns a width, not a position. This one is the char after the cursor, or 4
        // at the end.
        float charRight = getCharLeft(pos);
        // This is the width of the char before the cursor, or 0 at the start. Together with
        // charRight it keeps one neighbouring char visible on each side.
        float charLeft = getCharLeft(pos - 1);
        float textRight = textLeft + visibleWidth;
        // cursor outside the visible area; move to reveal cursor
        if (cursorOffset - charLeft <= textLeft) {
            scrollBy(-(textLeft - cursorOffset + charLeft));
        } else if (cursorOffset + charRight > textRight) {
            scrollBy(cursorOffset + charRight - visibleWidth - textLeft);
        } else {
            clampScroll();
        }
    }

    private void setCursorIndex(int cursorPos) {
        // Empty text puts the cursor at 0 whatever cursorPos is. Otherwise cursorPos must be
        // 0..size, or ArrayList.get throws.
        if (charList.size() == 0) {
            cursorOffset = 0;
            return;
        }
        if (cursorPos == charList.size()) {
            // The cursor past the last char sits at that char's right edge.
            PriorityEntry e = charList.get(charList.size() - 1);
            cursorOffset = PriorityEntry.getScore(e) + e.weight;
        } else {
            PriorityEntry e = charList.get(cursorPos);
            cursorOffset = PriorityEntry.getScore(e);
        }
    }

    /** Compute the pixel offset of the first char when drawing. */
    @SuppressLint("RtlHardcoded")
    private void alignHorizontally() {
        float visibleWidth = textView.getWidth() - textView.getCompoundPaddingLeft()
                - textView.getCompoundPaddingRight();
        float charBoxWidth = getTextWidth();
        float offset = 0;

        // The relative START/END bits fall outside this mask, so START acts as LEFT and END as
        // RIGHT regardless of layout direction.
        int which = textView.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
        switch (which) {
            case Gravity.CENTER_HORIZONTAL:
                offset = (visibleWidth - charBoxWidth) / 2;
                break;
            case Gravity.RIGHT:
                // Subtracts the same 4 that getTextWidth and getCharLeft use past the end.
                offset = visibleWidth - charBoxWidth - 4;
                break;
            default:
                offset = 0;
        }
        alignOffset = offset;
    }

    private void layoutSequential(CharSequence text) {
        TextPaint paint = textView.getPaint();
        float position = 0; // first char is at 0
        int char_count = text.length();
        float[] widths = new float[char_count];
        // Example: widths 5, 7, 6 give scores 0, 5, 12 and a text width of 18.
        paint.getTextWidths(text, 0, text.length(), widths);
        List<PriorityEntry> sequential_chars =
                new ArrayList<PriorityEntry>(char_count);
        for (int i = 0; i < char_count; i++) {
            PriorityEntry c = new PriorityEntry(i);
            c.score = position;
            c.weight = widths[i];
            position += widths[i];
            sequential_chars.add(c);
        }
        charList = sequential_chars;
    }

    private void layoutShuffled(CharSequence text) {
        TextPaint paint = textView.getPaint();
        int char_count = text.length();
        List<PriorityEntry> scrambled_chars = new ArrayList<PriorityEntry>(char_count);
        for (int i = 0; i < char_count; i++) {
            scrambled_chars.add(new PriorityEntry(i));
        }
        // Widths are measured one char at a time in shuffled order. Positions are assigned only
        // after sorting.
        Collections.shuffle(scrambled_chars);

        // set widths for each char
        char[] single_char = new char[1];
        float[] single_width = new float[1];
        for (int i = 0; i < scrambled_chars.size(); i++) {
            PriorityEntry c = scrambled_chars.get(i);
            single_char[0] = text.charAt(PriorityEntry.getPriority(c));
            paint.getTextWidths(single_char, 0, 1, single_width);
            c.weight = single_width[0];
        }
        // sort by priority to get positions
        Collections.sort(scrambled_chars);
        // assign position now that order is correct
        float position = 0; // first char is at 0
        for (int i = 0; i < char_count; i++) {
            PriorityEntry c = scrambled_chars.get(i);
            // Scores accumulate in post-sort list order, so each char starts where the previous
            // one ends.
            c.score = position;
            position += c.weight;
        }
        charList = scrambled_chars;
    }

    /** @return Width of the char at pos; 0 before the first char and 4 past the last one. */
    private float getCharLeft(int pos) {
        if (pos < 0) return 0;
        if (pos == charList.size()) return 4;
        PriorityEntry e = charList.get(pos);
        return e.weight;
    }

    public float getTextWidth() {
        if (charList.size() == 0) {
            // Empty text still reports a width of 4, so alignment leaves room for the cursor.
            return 4;
        }
        PriorityEntry e = charList.get(charList.size() - 1);
        return PriorityEntry.getScore(e) + e.weight;
    }

    /**
     * Test whether the array of characters exceeds the available space
     * and set overflow values for scrolling and alignment.
     */
    @SuppressLint("RtlHardcoded")
    private void computeOverflow() {
        float areaWidth = textView.getWidth() - textView.getCompoundPaddingLeft()
                - textView.getCompoundPaddingRight();
        float textWidth = getTextWidth();
        float overflow = 0;

        int which = textView.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (textWidth > areaWidth) {
            // Example: a text width of 300 in a 200 area gives an overflow of 100. Centered, that
            // means 50 lead and 50 trail.
            overflow = textWidth - areaWidth;
        } else {
            overflowLead = 0;
            overflowTrail = 0;
            return;
        }
        switch (which) {
            case Gravity.CENTER_HORIZONTAL:
                overflowLead = overflow / 2;
                overflowTrail = overflowLead;
                break;
            case Gravity.LEFT:
                overflowLead = 0;
                overflowTrail = overflow;
                break;
            case Gravity.RIGHT:
                overflowLead = overflow;
                overflowTrail = 0;
                break;
            // With no horizontal gravity bits, both overflows stay 0. keepCharVisible then resets
            // scrolling to 0 even when the text is too wide.
            default:
                overflowLead = 0;
                overflowTrail = 0;
                break;
        }
    }

    /**
     * Scroll the text so it substantially occupies the available space.
     * Do nothing if the text as a whole is too small to fill the space.
     */
    private void clampScroll() {
        float leftClip = overflowLead + scrollOffset;
        float rightClip = overflowTrail - scrollOffset;
        // Example: with lead and trail both 50 and scrollOffset 80, rightClip is -30, so
        // scrollOffset becomes 50.
        if (leftClip < 0) {
            scrollOffset -= leftClip;
        } else if (rightClip < 0) {
            scrollOffset += rightClip;
        }
        return;
    }

    public static List getCharList(TextLayoutEngine engine) {
        // Returns the live list; later layouts replace it with a new list.
        return engine.charList;
    }
}// #TextLayoutEngine (end)
