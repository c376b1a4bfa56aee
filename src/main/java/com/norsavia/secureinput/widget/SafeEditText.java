/*
 * Provides an EditText replacement that keeps its text out of the TextView buffer: setText encodes
 * the text with a random XOR key, made once when the class loads, plus Base64 into storedText,
 * builds a bullet string of the same length and hands the superclass an empty string. Typed
 * characters arrive through onKey from the SecureKeyboardController, which is shown when the view
 * gains focus and hidden or detached when focus, the window or the configuration changes, while
 * the system soft input is hidden. onDraw paints the hint, the bullet mask or the decoded
 * characters one by one in shuffled order, and a cursor while cursorOn is set, with a blink task
 * on a shared 500 ms schedule. Saved state holds only a key; the encoded text itself travels
 * through PendingValueStore.
 */
package com.norsavia.secureinput.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.dorrarex.components.utils.annotations.PublicAPI;
import com.norsavia.internal2.SecureKeyListener;
import com.norsavia.internal2.PendingValueStore;
import com.norsavia.internal2.PriorityEntry;
import com.norsavia.internal2.SafeEditTextClickListener;
import com.norsavia.internal2.SafeEditTextKeyListener;
import com.norsavia.internal2.SafeEditTextLongClickListener;
import com.norsavia.internal2.SafeEditTextMovementMethod;
import com.norsavia.internal2.SafeEditTextSavedState;
import com.norsavia.internal2.SafeEditTextUpdater;
import com.norsavia.internal2.SecureKeyboardController;
import com.norsavia.internal2.TextLayoutEngine;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Widget for safe input of passwords or other sensitive information. <br>
 * This widget is used as a direct replacement of {@link EditText}.
 */
@PublicAPI
public final class SafeEditText extends EditText implements SecureKeyListener {

    private static final String TAG = SafeEditText.class.getSimpleName();
    /**
     * Random 256-byte key filled in the static block; because it is made anew each time the class
     * loads, encoded text can only be decoded while this class stays loaded.
     */
    private static final byte[] xorKey = new byte[256];
    /**
     * Shared controller from getInstance; every lifecycle hook below attaches, hides or detaches
     * it.
     */
    private final SecureKeyboardController keyboardManager;
    /**
     * Records isFocused() at the moment window focus is lost, so focus regain only reopens the
     * keyboard for a view that had focus before.
     */
    private boolean focusedBeforeWindowLoss;
    /**
     * One thread for every instance; each blink task of every SafeEditText runs on it.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Whether blinking is allowed at all, unlike cursorOn, which is the phase drawCursor checks on
     * each frame.
     */
    private boolean cursorVisible = true;

    /**
     * Non-null exactly while a blink task is scheduled; startCursorBlink uses it to avoid
     * scheduling twice.
     */
    private ScheduledFuture<?> blinkFuture;

    /**
     * Vertically aligns text in the {@link SafeEditText} by the center of the control.
     * Sets {@link #getGravity()} to {@link Gravity#CENTER_VERTICAL}.
     */
    public static final int ALIGN_CENTER_VERTICAL = 0;
    /**
     * Vertically aligns text in the {@link SafeEditText} offsetting it to the lower edge.
     * Sets {@link #getGravity()} to {@link Gravity#BOTTOM}.
     */
    public static final int ALIGN_OFFSET_TO_LOWER_EDGE = 1;

    private SafeEditTextUpdater blinkTask;
    /**
     * Lays out the display text and gives cursor position, baseline, font height and per-character
     * positions for drawing.
     */
    private final TextLayoutEngine charLayout = new TextLayoutEngine(this, null);
    /**
     * Encoded form of the text (raw in edit mode), "" when empty; getDecodedText turns it back
     * into plain text.
     */
    private CharSequence storedText;

    private View.OnClickListener clickListener;
    /**
     * Internal listener installed on the superclass in onFinishInflate; onKey also forwards ENTER
     * and DEL events to it.
     */
    private OnKeyListener defaultKeyListener = new SafeEditTextKeyListener(this);
    /**
     * Listener set by callers through setOnKeyListener, kept apart from the superclass and read
     * through getKeyHandler.
     */
    private OnKeyListener keyListener;

    private OnLongClickListener longClickListener;

    /**
     * Current blink phase, written through the static setCursorOn; drawCursor paints nothing while
     * it is false.
     */
    private boolean cursorOn;

    /**
     * A run of '•' as long as the text, rebuilt by setText and onRestoreInstanceState and drawn
     * while the text is hidden.
     */
    private CharSequence maskedText;

    private boolean showText;

    /**
     * Cursor index into the decoded text, kept in 0..length by setSelectionStart.
     */
    private int selectionStart;

    /**
     * Gravity asked for by callers; the superclass always gets LEFT, and getGravity reports this
     * value instead.
     */
    private int gravity;

    /**
     * Random UUID naming this view's entry in PendingValueStore; replaced with the saved key on
     * restore.
     */
    private CharSequence storageKey;

    static {
        SecureRandom rnd = new SecureRandom();
        // Fills all 256 key bytes once per class load.
        rnd.nextBytes(xorKey);
    }

    /**
     * Only read in hideInputMethod, as an argument to decodeString.
     */
    private static int seed = 100;

    /**
     * Creates a new instance of {@link SafeEditText}.
     *
     * @param context Context environment in which the view is retrieved.
     */
    public SafeEditText(Context context) {
        this(context, null);
    }

    /**
     * Creates a new instance of {@link SafeEditText}.
     *
     * @param context Context environment in which the view is retrieved.
     * @param attrs   Attributes from the layout.
     */
    public SafeEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    /**
     * Creates a new instance of {@link SafeEditText}.
     *
     * @param context      Context environment in which the view is retrieved.
     * @param attrs        Attributes from the layout.
     * @param defStyleAttr Default style attribute.
     */
    public SafeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The android:text value from the layout passes through the overridden setText, so it is
        // encoded like typed text.
        setText(readTextAttribute(context, attrs, defStyleAttr));

        keyboardManager = SecureKeyboardController.getInstance();

        // Text is never placed in the superclass buffer, so movement and touch handling go through
        // this custom method.
        setMovementMethod(new SafeEditTextMovementMethod(this, null));

        // Gives each instance its own PendingValueStore key until a restore replaces it.
        storageKey = UUID.randomUUID().toString();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // States not made by onSaveInstanceState go straight to the superclass, leaving text and
        // cursor unchanged.
        if (!(state instanceof SafeEditTextSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SafeEditTextSavedState savedState = (SafeEditTextSavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        // The saved text slot holds the storage key, not the text; the encoded text is then taken
        // from PendingValueStore under that key.
        storageKey = SafeEditTextSavedState.getText(savedState);
        storedText = PendingValueStore.getInstance().take(storageKey);
        // A saved cursor beyond the restored text's length would make setSelectionStart throw, so
        // it is reset to 0; for example a cursor of 5 with 3 restored characters becomes 0.
        if (SafeEditTextSavedState.getSelectionEnd(savedState) > getDecodedText().length()) {
            SafeEditTextSavedState.setSelectionEnd(savedState, 0);
        }

        setShowText(SafeEditTextSavedState.isPasswordVisible(savedState));
        setSelectionStart(SafeEditTextSavedState.getSelectionEnd(savedState));
        setCursorVisible(SafeEditTextSavedState.isKeyboardShown(savedState));
        // The cursor position slot holds the text length written on save, so the bullet mask gets
        // the same length as the text.
        maskedText = buildMask(SafeEditTextSavedState.getCursorPosition(savedState), '\u2022');
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SafeEditTextSavedState savedState = new SafeEditTextSavedState(superState);

        SafeEditTextSavedState.setText(savedState, storageKey);
        // Stores the decoded length rather than the text, for rebuilding the mask on restore.
        SafeEditTextSavedState.setCursorPosition(savedState, getDecodedText().length());
        SafeEditTextSavedState.setSelectionEnd(savedState, selectionStart);
        SafeEditTextSavedState.setPasswordVisible(savedState, showText);
        SafeEditTextSavedState.setKeyboardShown(savedState, cursorVisible);

        // The encoded text is parked under storageKey before the state is returned;
        // onRestoreInstanceState takes it back with the same key.
        PendingValueStore.getInstance().put(storageKey, storedText);
        keyboardManager.detach();

        return savedState;
    }

    /**
     * Vertical text align value used for this view. <br>
     * Can be a vertical alignment or calculated from gravity value.
     *
     * @return Vertical align value.
     */
    public int getVerticalTextAlign() {
        // Only the vertical bits count: CENTER_VERTICAL maps to ALIGN_CENTER_VERTICAL, and every
        // other value, including none, maps to ALIGN_OFFSET_TO_LOWER_EDGE.
        switch (getGravity() & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.CENTER_VERTICAL:
                return ALIGN_CENTER_VERTICAL;
            default:
                return ALIGN_OFFSET_TO_LOWER_EDGE;
        }
    }

    /**
     * Sets vertical text aligning in the {@link SafeEditText}. <br>
     * Alignment is saved (by the view) in the control`s gravity.
     *
     * @param align Vertical alignment.
     */
    public void setVerticalTextAlign(int align) {
        // Keeps the horizontal bits and replaces the vertical ones; with RIGHT|TOP and
        // ALIGN_CENTER_VERTICAL the result is RIGHT|CENTER_VERTICAL. Unknown align values fall
        // through to BOTTOM.
        int currentGravity = getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
        switch (align) {
            case ALIGN_CENTER_VERTICAL:
                setGravity(currentGravity | Gravity.CENTER_VERTICAL);
                break;
            case ALIGN_OFFSET_TO_LOWER_EDGE:
            default:
                setGravity(currentGravity | Gravity.BOTTOM);
                break;
        }
    }

    private CharSequence readTextAttribute(Context context, AttributeSet attrs, int defStyleAttr) {
        // Reads the android:text attribute from the layout
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                new int[]{android.R.attr.text}, defStyleAttr, 0);
        // Null when the layout gives no android:text; setText then leaves the text empty.
        CharSequence text = a.getText(0);
        // The TypedArray must be recycled after use, so the text is read out first.
        a.recycle();
        return text;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        setFocusable(true);
        // Runs only for views inflated from a layout; in the layout editor the internal listeners
        // are skipped, so the preview shows plain TextView behaviour.
        if (isInEditMode()) {
            // Don't actually connect input handling listener when designing in the layout editor
            return;
        }

        // Internal listeners go to the superclass directly, since the overridden setters below
        // only store the caller's listener.
        super.setOnLongClickListener(new SafeEditTextLongClickListener(this));
        // Removes the TextView key listener so hardware keys cannot edit the hidden buffer; the
        // overridden setKeyListener keeps it removed.
        super.setKeyListener(null);
        super.setOnClickListener(new SafeEditTextClickListener(this));
        super.setOnKeyListener(defaultKeyListener);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        // Stored for the internal long click listener, which reads it through
        // getLongClickListener.
        longClickListener = l;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Stored for the internal click listener, which reads it through getClickListener.
        clickListener = l;
    }

    @Override
    public void setKeyListener(KeyListener input) {
        // Not allowed to set key listener to this view
    }

    @Override
    public void setOnKeyListener(OnKeyListener l) {
        // Stored and exposed through getKeyHandler; the superclass keeps the internal listener.
        keyListener = l;
    }

    @Override
    public Editable getText() {
        // Builds a new Editable from the decoded text on every call, so editing the result does
        // not change the stored text.
        return Editable.Factory.getInstance().newEditable(getDecodedText());
    }

    /**
     * @return The text as {@link Editable} while it is shown, otherwise null.
     */
    public Editable getEditableText() {
        // Returns null while the text is masked, so plain text is only handed out while it is on
        // screen.
        return showText ? getText() : null;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Encodes the text first; the mask below uses the plain length, so "abc" gives "•••".
        setStoredText(text);
        maskedText = "";
        if (!TextUtils.isEmpty(text)) {
            maskedText = buildMask(text.length(), '\u2022');
        }

        // The superclass only ever sees "", so its buffer holds no characters.
        super.setText("", type);
    }

    /**
     * If true, then text is shown in plain form. <br>
     * If false, then text is masked with '•' character.
     */
    public boolean isShowText() {
        return showText;
    }

    /**
     * Specifies whether text is shown or masked.
     *
     * @param showText Shown if true or masked if false.
     */
    public void setShowText(boolean showText) {
        // Only redraws; the stored text and mask stay as they are, and onDraw picks the view.
        this.showText = showText;
        invalidate();
    }

    @Override
    public void setSelectAllOnFocus(boolean selectAllOnFocus) {
        // Selection is not allowed, no matter what is passed.
        super.setSelectAllOnFocus(false);
    }

    @Override
    public void selectAll() {
        // Selection is not allowed
    }

    @Override
    public void setSelection(int start) {
        // Goes through setSelectionStart, so an index outside 0..length throws
        // IllegalArgumentException.
        setSelectionStart(start);
    }

    @Override
    public int getSelectionStart() {
        // Reports the cursor kept in this view, not the superclass selection, which stays on the
        // empty buffer.
        return selectionStart;
    }

    @Override
    public void setSelection(int start, int stop) {
        // Selection of a part is not allowed
    }

    @Override
    public void extendSelection(int index) {
        // Selection not allowed
    }

    private String buildMask(int length, char maskChar) {
        // Zero or negative lengths give "", so no char array is made for empty text.
        if (length > 0) {
            char[] chars = new char[length];
            Arrays.fill(chars, maskChar);
            return new String(chars);
        } else {
            return "";
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        byte base = stringTable[74];
        logDebug(decodeString(base, base | 0x64, stringTable[123]), hashCode(), focused);
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (isInEditMode()) {
            return;
        }

        // The system soft input is hidden on every focus change, gained or lost, so only the
        // secure keyboard can appear.
        hideInputMethod();
        // Losing focus stops blinking before hiding the keyboard; stopCursorBlink also clears
        // cursorOn and redraws.
        if (!focused) {
            stopCursorBlink();
            hideSecureKeyboard();
            return;
        }

        // Keyboard first, then blinking; startCursorBlink does nothing if a blink task already
        // runs or the cursor is turned off.
        showSecureKeyboard();
        startCursorBlink();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        byte base = stringTable[192];
        logDebug(decodeString(base, base | 0x40, stringTable[123]), hashCode(), hasWindowFocus);
        // On loss the keyboard is detached, not merely hidden, and blinking stops;
        // focusedBeforeWindowLoss decides whether regain reopens it.
        if (!hasWindowFocus) {
            focusedBeforeWindowLoss = isFocused();
            keyboardManager.detach();
            stopCursorBlink();
        } else if (focusedBeforeWindowLoss) {
            showSecureKeyboard();
            startCursorBlink();
        }

        logDebug(String.format(decodeString(-stringTable[71], 151, -stringTable[169]),
                hasWindowFocus, focusedBeforeWindowLoss, isFocused(), isFocusable()));
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    protected void onDetachedFromWindow() {
        logDebug(decodeString(stringTable[8], stringTable[16], stringTable[123]));
        // Leaving the window detaches the keyboard and cancels the scheduled blink task, so the
        // shared scheduler stops running it for this view.
        keyboardManager.detach();
        stopCursorBlink();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Detaches the keyboard on any configuration change; it is shown again the next time
        // showSecureKeyboard runs.
        keyboardManager.detach();
    }

    private int getScreenBottom() {
        int[] location = {0, 0};
        getLocationInWindow(location);
        // Window y of the view's top plus its height; a view whose top is at 300 with height 120
        // gives 420, the value passed to the keyboard's show.
        return location[1] + getHeight();
    }

    /**
     * Shows the secure keyboard linked with this SafeEditText.
     */
    public void showSecureKeyboard() {
        // The context must be an Activity, otherwise this cast throws ClassCastException.
        keyboardManager.attach((Activity) getContext());

        // Makes this view the receiver of onKey calls before the keyboard is shown.
        keyboardManager.setKeyListener(this);
        keyboardManager.show(getScreenBottom());
    }

    /**
     * Hides the secure keyboard linked with this SafeEditText.
     */
    public void hideSecureKeyboard() {
        // Hides only a keyboard that is showing; dismissSecureKeyboard detaches it whatever its
        // state.
        if (keyboardManager.isShowing()) {
            keyboardManager.hide();
        }
    }

    /**
     * Detaches the secure keyboard linked with this SafeEditText.
     */
    public void dismissSecureKeyboard() {
        keyboardManager.detach();
    }

    private void hideInputMethod() {
        // The system service name is built by decodeString rather than written as a literal.
        String inputMethodService = decodeString(stringTable[204], 140, seed & 184);
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(inputMethodService);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    private String insertCharAt(String text, int pos, char ch) {
        // Null text or a position outside 0..length returns the text unchanged; pos equal to
        // length appends.
        if (text == null || pos < 0 || pos > text.length()) {
            return text;
        }

        // Example: "abc" with pos 1 and 'x' takes "a", then 'x', then "bc", giving "axbc".
        StringBuilder sb = new StringBuilder(text.length() + 1);
        if (pos > 0) {
            sb.append(text.substring(0, pos));
        }
        sb.append(ch);
        if (pos < text.length()) {
            sb.append(text.substring(pos));
        }

        return sb.toString();
    }

    private String removeCharAt(String text, int pos) {
        // Valid positions are 0..length-1; anything else, including any position on "", returns
        // the text unchanged.
        if (text == null || pos < 0 || pos > text.length() - 1) {
            return text;
        }

        // Example: "abc" with pos 1 keeps "a" and "c", giving "ac"; pos 2 gives "ab".
        StringBuilder sb = new StringBuilder(text.length() - 1);
        if (pos > 0) {
            sb.append(text.substring(0, pos));
        }
        if (pos < text.length() - 1) {
            sb.append(text.substring(pos + 1));
        }

        return sb.toString();
    }

    /**
     * If true, then cursor is set to visible state.
     */
    public boolean isCursorVisible() {
        return cursorVisible;
    }

    /**
     * Specifies whether cursor is visible or invisible.
     *
     * @param visible True if cursor is visible.
     */
    public void setCursorVisible(boolean visible) {
        // The flag is stored even when unfocused, so startCursorBlink honours it the next time
        // focus arrives.
        cursorVisible = visible;
        if (!isFocused()) {
            return;
        }

        if (visible) {
            startCursorBlink();
        } else {
            stopCursorBlink();
        }
    }

    @Override
    public void onKey(int charCode) {
        // DONE hides the keyboard and reports an ENTER key-down to the internal key listener.
        if (charCode == Keyboard.KEYCODE_DONE) {
            keyboardManager.hide();
            defaultKeyListener.onKey(this, KeyEvent.KEYCODE_ENTER,
                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        } else if (charCode == Keyboard.KEYCODE_DELETE) {
            String text = getDecodedText().toString();
            // The character before the cursor is removed only when the cursor is past the start;
            // the DEL event below is forwarded either way.
            if (selectionStart > 0) {
                // Example: "abc" with the cursor at 2 becomes "ac" with the cursor at 1; the text
                // must shrink first, since setSelectionStart checks against the new length.
                setText(removeCharAt(text, selectionStart - 1));
                setSelectionStart(selectionStart - 1);
            }

            defaultKeyListener.onKey(this, KeyEvent.KEYCODE_DEL,
                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        } else {
            // Any other code is cast to a char and inserted at the cursor; the text grows before
            // the cursor moves, because selectionStart + 1 would exceed the old length and throw.
            setText(insertCharAt(getDecodedText().toString(), selectionStart, (char) charCode));
            setSelectionStart(selectionStart + 1);
        }
    }

    private void setSelectionStart(int position) {
        // Both ends are allowed: 0 is before the first character and length is after the last.
        if (position < 0 || position > getDecodedText().length()) {
            throw new IllegalArgumentException(String.format(Locale.getDefault(),
                    decodeString(stringTable[80] + 1, stringTable[192], stringTable[16]),
                    getDecodedText().length(), position));
        }

        selectionStart = position;
        invalidate();
    }

    private CharSequence getDisplayText() {
        CharSequence displayText = null;
        // Empty text shows the hint, or null when there is no hint; onDraw then leaves drawing to
        // the superclass.
        if (!TextUtils.isEmpty(storedText)) {
            displayText = showText ? getDecodedText() : maskedText;
        } else if (!TextUtils.isEmpty(getHint())) {
            displayText = getHint();
        }

        return displayText;
    }

    private boolean isMaskVisible() {
        // True only when plain text is requested and there is text; onDraw then draws the decoded
        // characters one by one.
        return showText && !TextUtils.isEmpty(storedText);
    }

    @Override
    @SuppressLint("RtlHardcoded")
    public void setGravity(int gravity) {
        // The superclass always lays out left-aligned; the requested value is kept only in the
        // field, which getGravity and getVerticalTextAlign read.
        super.setGravity(Gravity.LEFT);
        this.gravity = gravity;
    }

    /**
     * Gravity value used for text align.
     */
    public int getGravity() {
        return gravity;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        CharSequence displayText = getDisplayText();
        if (displayText == null) {
            super.onDraw(canvas);
            return;
        }

        boolean isMaskVisible = isMaskVisible();
        // The layout engine is refreshed with what will be drawn and the cursor index before any
        // drawing method reads its positions.
        charLayout.updateText(displayText, isMaskVisible, selectionStart);
        if (isMaskVisible) {
            drawMaskedText(canvas);
        } else {
            // Bullets and hint are drawn as one string; the hint colour is used when there is no
            // stored text.
            drawPlainText(canvas, displayText.toString(), TextUtils.isEmpty(storedText)
                    ? getCurrentHintTextColor() : getCurrentTextColor());
        }
    }

    private void drawMaskedText(Canvas canvas) {
        prepareCanvas(canvas);

        // Sets the colour on the view's own paint, unlike drawPlainText, which works on a copy.
        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());

        // Each entry carries a character index (priority) and an x offset (score) from the layout
        // engine.
        List<PriorityEntry> characters = TextLayoutEngine.getCharList(charLayout);

        drawCursor(canvas, paint);

        char[] renderCharBuf = new char[1];
        CharSequence text = getDecodedText();

        // Shuffle the characters to an arbitrary order
        Collections.shuffle(characters);

        // Draw the characters in the shuffled order
        for (PriorityEntry charInfo : characters) {
            // The priority indexes the decoded text and the score gives the x offset from the
            // scroll position, so the shuffled order changes only the drawing sequence, not where
            // each character lands.
            renderCharBuf[0] = text.charAt(PriorityEntry.getPriority(charInfo));
            canvas.drawText(renderCharBuf, 0, 1,
                    charLayout.getScrollLeft() + PriorityEntry.getScore(charInfo),
                    charLayout.getBaselineOffset(), paint);
        }

        // Reorder chars to their indexing positions
        Collections.sort(characters);

        // Matches the save in prepareCanvas, dropping the clip and translation.
        canvas.restore();
    }

    private void drawPlainText(Canvas canvas, String text, int color) {
        prepareCanvas(canvas);

        // A copy, so the colour chosen here leaves the view's own paint unchanged.
        TextPaint paint = new TextPaint(getPaint());
        paint.setColor(color);

        drawCursor(canvas, paint);

        canvas.drawText(text,
                charLayout.getScrollLeft(), charLayout.getBaselineOffset(), paint);

        // Matches the save in prepareCanvas.
        canvas.restore();
    }

    private void drawCursor(Canvas canvas, TextPaint paint) {
        if (!cursorOn) {
            return;
        }

        final float cursorX = charLayout.getCursorX();
        final float lineTop = charLayout.getVerticalOffset();
        final float lineBottom = lineTop + charLayout.getFontHeight();

        // The cursor is two 2-pixel lines, white at cursorX and black 2 pixels to the right, so
        // one of them stands out on a light or dark background.
        TextPaint penPaint = new TextPaint(paint);
        penPaint.setColor(Color.WHITE);
        penPaint.setStrokeWidth(2f);
        canvas.drawLine(cursorX, lineTop, cursorX, lineBottom, penPaint);

        penPaint.setColor(Color.BLACK);
        canvas.drawLine(cursorX + 2f, lineTop, cursorX + 2f, lineBottom, penPaint);
    }

    private void startCursorBlink() {
        // A blink task already running means nothing to do; a second schedule would leave the
        // first future uncancelled.
        if (blinkFuture != null) {
            return;
        }

        if (!isCursorVisible()) {
            return;
        }

        blinkTask = new SafeEditTextUpdater(this, null);
        // Runs at once, then every 500 ms on the shared scheduler, until stopCursorBlink cancels
        // it.
        blinkFuture = scheduler.scheduleAtFixedRate(blinkTask, 0, 500, TimeUnit.MILLISECONDS);
    }

    private void stopCursorBlink() {
        if (blinkFuture == null) {
            return;
        }

        // False lets a tick already running finish rather than interrupting it.
        blinkFuture.cancel(false);
        blinkFuture = null;
        blinkTask = null;
        // Clears the phase and redraws so no cursor stays painted after blinking stops.
        cursorOn = false;

        invalidate();
    }

    private void prepareCanvas(Canvas canvas) {
        int compoundPaddingLeft = getCompoundPaddingLeft();
        int compoundPaddingTop = getCompoundPaddingTop();
        int compoundPaddingRight = getCompoundPaddingRight();
        int compoundPaddingBottom = getCompoundPaddingBottom();
        int scrollX = getScrollX();
        int scrollY = getScrollY();
        int right = getRight();
        int left = getLeft();
        int bottom = getBottom();
        int top = getTop();

        // Every caller must call canvas.restore() after drawing to undo this save.
        canvas.save();

        final int extendedPaddingTop = getExtendedPaddingTop();
        final int extendedPaddingBottom = getExtendedPaddingBottom();
        // True when the layout is scrolled to its last line, that is layout height minus inner
        // height equals scrollY; then the bottom padding is not cut off the clip.
        final boolean fragmentIsVisible = getLayout().getHeight() - (bottom - top - compoundPaddingBottom -
                compoundPaddingTop) == scrollY;
        // Example: left padding 10, right padding 10, width 200 and scrollX 0 give a horizontal
        // clip of 10 to 190.
        final int clipLeft = compoundPaddingLeft + scrollX;
        // With no vertical scroll the clip starts at the view's top edge; otherwise it starts
        // below the top padding.
        final int clipTop = (scrollY == 0) ? 0 : extendedPaddingTop + scrollY;
        final int clipRight = right - left - compoundPaddingRight + scrollX;
        final int clipBottom = bottom - top + scrollY
                - (fragmentIsVisible ? 0 : extendedPaddingBottom);

        canvas.clipRect(clipLeft, clipTop, clipRight, clipBottom);
        // Moves the origin to the content's top-left, so layout engine coordinates are relative to
        // the text area.
        canvas.translate(compoundPaddingLeft, extendedPaddingTop);
    }

    private void setStoredText(CharSequence text) {
        // Null and "" both end as "", so getDecodedText never sees null from here.
        storedText = "";
        if (!TextUtils.isEmpty(text)) {
            // The layout editor keeps the raw text; at run time it is XOR-encoded and Base64 text.
            storedText = isInEditMode() ? text : encodeText(text.toString());
        }
    }

    private CharSequence getDecodedText() {
        CharSequence decodedText;
        // Mirrors setStoredText: raw text in edit mode, decoded text otherwise.
        if (isInEditMode()) {
            decodedText = storedText;
        } else {
            decodedText = decodeText(storedText.toString());
        }

        return decodedText;
    }

    private String encodeText(String text) {
        // Bytes use the default charset, are XORed with the key, then Base64-encoded with flags 0.
        return Base64.encodeToString(xorWithKey(text.getBytes(Charset.defaultCharset())), 0);
    }

    private String decodeText(String text) {
        try {
            // The charset name for the decoded bytes comes from decodeString.
            return new String(xorWithKey(Base64.decode(text.getBytes(Charset.defaultCharset()), 0)),
                    decodeString(stringTable[16], stringTable[94], stringTable[26]));
        } catch (UnsupportedEncodingException e) {
            // A charset that cannot be found is turned into an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    private byte[] xorWithKey(byte[] src) {
        // XOR with the same key undoes itself, so this one method both encodes and decodes.
        byte[] dst = new byte[src.length];
        byte[] key = xorKey;
        int keyPos = 0;
        for (int i = 0; i < src.length; ++i) {
            dst[i] = (byte) (src[i] ^ key[keyPos++]);
            // The key index wraps after 256 bytes, so byte 0 and byte 256 use the same key byte.
            if (keyPos >= key.length) {
                keyPos = 0;
            }
        }
        return dst;
    }

    private void logDebug(String template, Object... parameters) {
    }

    /**
     * Byte deltas read by decodeString; each call starts at the offset it is given and reads one
     * entry per output character after the first.
     */
    private static final byte[] stringTable = {35, 68, 127, -5, -1, 40, -35, -17, 17, -4, -7, 1, -1, 28, -46, 1, 0, 20, -20, -7, 8, -13, -10, 77, -3, -1, 12, 23, -13, -39, 8, -3, -21, 86, -79, -10, 0, -3, 82, -68, -5, 67, -82, -1, -6, 8, -13, 9, -15, 15, 67, -80, -9, 6, 9, -5, -15, 80, -78, 5, -16, -2, 81, -86, 10, 1, -11, 76, -81, -5, 80, -71, -14, -6, 18, -13, 74, -9, 0, -65, 59, -7, 10, -9, 0, -65, 59, 5, -73, -4, -15, 15, -11, -1, 21, -20, -7, 8, -13, -10, 47, -43, 10, -20, 0, 46, -39, 5, -15, 5, 0, -1, 58, -3, -19, 24, -7, -65, 54, 10, -7, -80, -1, 38, -43, 10, -20, 0, 46, -39, 5, -15, 5, 0, -1, 58, -3, -19, 24, -7, -65, 66, -7, -80, -7, -4, -7, -1, 19, -16, 6, -17, 10, -9, 9, 5, -20, 26, -20, -7, 8, -13, -10, 47, -43, 10, -20, 0, 81, -31, 27, -7, -63, 52, 10, -79, 20, -12, -20, 43, -43, 10, -20, 0, 12, -1, 66, -31, 27, -7, -63, 37, 25, -75, -12, 43, -43, 10, -20, 0, 12, -1, 58, -3, 7, -31, 27, -7, -63, 37, 25, -75, -12, 43, -43, 10, -20, 0, -2, 16, -3, -12, 5, 59, -3, 7, -31, 27, -7, -63};

    /**
     * Returns the long click listener set on the view.
     */
    public static View.OnLongClickListener getLongClickListener(SafeEditText safeEditText) {
        return safeEditText.longClickListener;
    }

    /**
     * Returns the controller of the secure keyboard.
     */
    public static SecureKeyboardController getKeyboardManager(SafeEditText safeEditText) {
        return safeEditText.keyboardManager;
    }

    /**
     * Returns the click listener set on the view.
     */
    public static View.OnClickListener getClickListener(SafeEditText safeEditText) {
        return safeEditText.clickListener;
    }

    /**
     * Returns the key listener set on the view.
     */
    public static OnKeyListener getKeyHandler(SafeEditText safeEditText) {
        return safeEditText.keyListener;
    }

    /**
     * Keeps track of the cursor's visibility
     */
    public static boolean setCursorOn(SafeEditText safeEditText, boolean setCursorOn) {
        // Returns its argument, so callers can set and test the phase in one expression.
        safeEditText.cursorOn = setCursorOn;
        return setCursorOn;
    }

    public static boolean isCursorOn(SafeEditText safeEditText) {
        return safeEditText.cursorOn;
    }

    public static CharSequence getStoredText(SafeEditText safeEditText) {
        return safeEditText.storedText;
    }

    public static TextLayoutEngine getCharLayout(SafeEditText safeEditText) {
        return safeEditText.charLayout;
    }

    /**
     * Moves the cursor to the given position.
     */
    public static void moveSelection(SafeEditText safeEditText, int selectionStart) {
        // Goes through setSelectionStart, so out-of-range positions throw and valid ones redraw.
        safeEditText.setSelectionStart(selectionStart);
    }

    private static String decodeString(int length, int offset, int value) {
        // The three arguments are shifted first: value by 73, length by 5, offset by 4.
        value += 73;
        length += 5;
        byte[] table = stringTable;
        int pos = 0;
        offset += 4;
        // The output holds length + 5 bytes; length is then cut by one to serve as the last index.
        byte[] out = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        // stringTable is a non-null constant, so only the else branch runs and the first pass
        // emits the shifted value as byte 0.
        if (table == null) {
            previous = value;
            delta = length;
            emit = false;
        } else {
            emit = true;
        }
        // Each character is derived from the previous one and the next table entry
        while (true) {
            if (emit) {
                out[pos] = (byte) value;
                if (pos == length) {
                    // The hibyte-0 String constructor maps each byte to the char with that low
                    // 8-bit value; the result is interned.
                    return new String(out, 0).intern();
                }
                pos++;
                previous = value;
                // Reads the delta for the next byte at the current offset; the offset then moves
                // forward one step per byte.
                delta = table[offset];
                emit = false;
                continue;
            }
            offset++;
            // Each byte is the previous byte minus the table entry minus 2; a previous byte of 100
            // and an entry of 5 give 93.
            value = previous + -delta - 2;
            emit = true;
        }
    }
}
