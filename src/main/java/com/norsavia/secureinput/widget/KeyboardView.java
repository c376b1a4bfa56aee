package com.norsavia.secureinput.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.norsavia.internal2.KeyboardActionListener;
import com.norsavia.internal2.KeyboardGestureListener;
import com.norsavia.internal2.KeyboardLayoutHolder;
import com.norsavia.internal2.TouchVelocityTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The secure keyboard's view. It draws the keys of a {@link KeyboardLayoutHolder} as
 * {@link SecureInputMethodSettings} says, can shuffle the character keys, shows each key's
 * secondary symbol (the first of its popup characters) and sends the touched keys to a
 * {@link KeyboardActionListener}.
 */
public class KeyboardView extends View {

    private static final int NOT_A_KEY = -1;

    private KeyboardLayoutHolder keyboardLayout;
    private KeyboardActionListener actionListener;
    private boolean shuffleKeys;
    private final List<Drawable> keyBackgrounds = new ArrayList<Drawable>();
    private final Paint paint = new Paint();

    private final GestureDetector gestureDetector;
    private final TouchVelocityTracker velocityTracker = new TouchVelocityTracker();
    /** Fling speed, in pixels per second, above which a fling counts as a swipe. */
    private final int minFlingVelocity;
    /** A fling must also be confirmed by the velocity tracker to count as a swipe. */
    private final boolean flickDisabled = true;
    /** Set while more than one finger is down: such touches never swipe. */
    private boolean locked;

    private int downKey = NOT_A_KEY;
    private int downX;
    private int downY;
    /** Set when the touch already sent a value (its secondary symbol, or a fling that was no
     * swipe), so the release sends nothing more. */
    private boolean keySent;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable secondarySymbolTask = new Runnable() {
        @Override
        public void run() {
            sendSecondarySymbol();
        }
    };

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        minFlingVelocity = (int) (500 * getResources().getDisplayMetrics().density);
        gestureDetector = new GestureDetector(context, new KeyboardGestureListener(this));
        gestureDetector.setIsLongpressEnabled(false);
    }

    public void setShuffleKeys(boolean shuffleKeys) {
        this.shuffleKeys = shuffleKeys;
    }

    public void setKeyboardActionListener(KeyboardActionListener listener) {
        actionListener = listener;
    }

    public KeyboardLayoutHolder getKeyboardLayout() {
        return keyboardLayout;
    }

    /**
     * Shows a layout. With shuffling on, the character keys of the layout trade places at random
     * each time a layout is set.
     */
    public void setKeyboardLayout(KeyboardLayoutHolder layout) {
        keyboardLayout = layout;
        keyBackgrounds.clear();
        if (layout != null) {
            if (shuffleKeys) {
                shuffle(layout.getKeys());
            }
            for (int i = 0; i < layout.getKeys().size(); i++) {
                keyBackgrounds.add(SecureInputMethodSettings.createKeyBackground(getResources()));
            }
        }
        fitKeys();
        requestLayout();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitKeys();
    }

    /** Lays the layout's rows out within the view's inner width, once the view has a width. */
    private void fitKeys() {
        if (keyboardLayout != null && getWidth() > 0) {
            keyboardLayout.resize(getWidth() - getPaddingLeft() - getPaddingRight());
        }
    }

    /** Deals the codes, labels and secondary symbols of the one-character keys out anew. */
    private static void shuffle(List<Keyboard.Key> keys) {
        List<Keyboard.Key> charKeys = new ArrayList<Keyboard.Key>();
        List<Object[]> faces = new ArrayList<Object[]>();
        for (Keyboard.Key key : keys) {
            if (key.label != null && key.label.length() == 1 && key.codes[0] > ' ') {
                charKeys.add(key);
                faces.add(new Object[]{key.codes, key.label, key.popupCharacters, key.text});
            }
        }
        Collections.shuffle(faces);
        for (int i = 0; i < charKeys.size(); i++) {
            Keyboard.Key key = charKeys.get(i);
            Object[] face = faces.get(i);
            key.codes = (int[]) face[0];
            key.label = (CharSequence) face[1];
            key.popupCharacters = (CharSequence) face[2];
            key.text = (CharSequence) face[3];
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (keyboardLayout == null) {
            setMeasuredDimension(getPaddingLeft() + getPaddingRight(),
                    getPaddingTop() + getPaddingBottom());
            return;
        }
        setMeasuredDimension(resolveSize(keyboardLayout.getMinWidth() + getPaddingLeft()
                + getPaddingRight(), widthMeasureSpec),
                keyboardLayout.getHeight() + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (keyboardLayout == null) {
            return;
        }
        List<Keyboard.Key> keys = keyboardLayout.getKeys();
        for (int i = 0; i < keys.size(); i++) {
            Keyboard.Key key = keys.get(i);
            int left = getPaddingLeft() + key.x;
            int top = getPaddingTop() + key.y;
            Drawable background = keyBackgrounds.get(i);
            background.setState(key.getCurrentDrawableState());
            background.setBounds(left, top, left + key.width, top + key.height);
            background.draw(canvas);

            if (key.label != null) {
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(key.label.length() > 1
                        ? SecureInputMethodSettings.getLabelSize()
                        : SecureInputMethodSettings.getKeyTextSize());
                paint.setColor(SecureInputMethodSettings.getKeyTextColor());
                // The text's vertical middle goes to the key's middle.
                float baseline = top + key.height / 2f - (paint.ascent() + paint.descent()) / 2f;
                canvas.drawText(key.label.toString(), left + key.width / 2f, baseline, paint);
            } else if (key.icon != null) {
                int iconLeft = left + (key.width - key.icon.getIntrinsicWidth()) / 2;
                int iconTop = top + (key.height - key.icon.getIntrinsicHeight()) / 2;
                key.icon.setBounds(iconLeft, iconTop, iconLeft + key.icon.getIntrinsicWidth(),
                        iconTop + key.icon.getIntrinsicHeight());
                key.icon.draw(canvas);
            }
            drawSecondarySymbol(canvas, key, left, top);
        }
    }

    private void drawSecondarySymbol(Canvas canvas, Keyboard.Key key, int left, int top) {
        if (key.popupCharacters == null || key.popupCharacters.length() == 0) {
            return;
        }
        SecondarySymbolPosition position = SecureInputMethodSettings.getSecondarySymbolPosition();
        int paddingH = SecureInputMethodSettings.getSecondarySymbolPaddingHorizontal();
        int paddingV = SecureInputMethodSettings.getSecondarySymbolPaddingVertical();
        paint.setTextSize(SecureInputMethodSettings.getSecondarySymbolSize());
        paint.setColor(SecureInputMethodSettings.getSecondarySymbolColor());

        boolean onLeft = position == SecondarySymbolPosition.TopLeft
                || position == SecondarySymbolPosition.BottomLeft;
        boolean onTop = position == SecondarySymbolPosition.TopLeft
                || position == SecondarySymbolPosition.TopRight;
        paint.setTextAlign(onLeft ? Paint.Align.LEFT : Paint.Align.RIGHT);
        float x = onLeft ? left + paddingH : left + key.width - paddingH;
        float y = onTop ? top + paddingV - paint.ascent()
                : top + key.height - paddingV - paint.descent();
        canvas.drawText(key.popupCharacters.subSequence(0, 1).toString(), x, y, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        int action = me.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            velocityTracker.reset();
            locked = false;
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            locked = true;
        }
        velocityTracker.addMovement(me);

        if (gestureDetector.onTouchEvent(me)) {
            // A swipe took the touch: the key under it is not sent.
            releaseDownKey();
            return true;
        }

        int x = (int) me.getX();
        int y = (int) me.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downKey = getKeyIndex(x, y);
                downX = x;
                downY = y;
                keySent = false;
                if (downKey != NOT_A_KEY) {
                    Keyboard.Key key = keyboardLayout.getKeys().get(downKey);
                    key.onPressed();
                    invalidate();
                    if (actionListener != null) {
                        actionListener.keyPressed(key.codes[0]);
                    }
                    if (key.popupCharacters != null && key.popupCharacters.length() > 0
                            && SecureInputMethodSettings.getSecondarySymbolEnteringMethod()
                            == SecondarySymbolEnteringMethod.LongPress) {
                        handler.postDelayed(secondarySymbolTask,
                                SecureInputMethodSettings.getSecondarySymbolIntervalMs());
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (downKey != NOT_A_KEY && !keySent) {
                    detectAndSendKey(getKeyIndex(x, y));
                }
                releaseDownKey();
                break;
            case MotionEvent.ACTION_CANCEL:
                releaseDownKey();
                break;
            default:
                break;
        }
        return true;
    }

    private void releaseDownKey() {
        handler.removeCallbacks(secondarySymbolTask);
        if (downKey != NOT_A_KEY && keyboardLayout != null) {
            Keyboard.Key key = keyboardLayout.getKeys().get(downKey);
            key.onReleased(true);
            invalidate();
            if (actionListener != null) {
                actionListener.keyReleased(key.codes[0]);
            }
        }
        downKey = NOT_A_KEY;
    }

    private void sendSecondarySymbol() {
        if (downKey == NOT_A_KEY || actionListener == null) {
            return;
        }
        int code = keyboardLayout.getKeys().get(downKey).popupCharacters.charAt(0);
        keySent = true;
        actionListener.suggestionsReady(code, new int[]{code});
    }

    /** Index of the key under the point given in view coordinates, or NOT_A_KEY. */
    private int getKeyIndex(int x, int y) {
        if (keyboardLayout == null) {
            return NOT_A_KEY;
        }
        List<Keyboard.Key> keys = keyboardLayout.getKeys();
        for (int i = 0; i < keys.size(); i++) {
            if (keys.get(i).isInside(x - getPaddingLeft(), y - getPaddingTop())) {
                return i;
            }
        }
        return NOT_A_KEY;
    }

    private void detectAndSendKey(int index) {
        if (index == NOT_A_KEY || actionListener == null) {
            return;
        }
        Keyboard.Key key = keyboardLayout.getKeys().get(index);
        if (key.text != null) {
            actionListener.textCommitted(key.text);
        } else {
            actionListener.suggestionsReady(key.codes[0], key.codes);
        }
    }

    public void swipeRight() {
        actionListener.enter();
    }

    public void swipeLeft() {
        actionListener.backspace();
    }

    public void swipeUp() {
        actionListener.shift();
    }

    public void swipeDown() {
        actionListener.hideKeyboard();
    }

    public static boolean isLocked(KeyboardView view) {
        return view.locked;
    }

    public static TouchVelocityTracker getVelocityTracker(KeyboardView view) {
        return view.velocityTracker;
    }

    public static int getMinFlingVelocity(KeyboardView view) {
        return view.minFlingVelocity;
    }

    public static boolean isFlickDisabled(KeyboardView view) {
        return view.flickDisabled;
    }

    /** Index of the key where the touch went down. */
    public static int getSwipeState(KeyboardView view) {
        return view.downKey;
    }

    /** x where the touch went down. */
    public static int getSwipeOrigin(KeyboardView view) {
        return view.downX;
    }

    /** y where the touch went down. */
    public static int getSwipeMode(KeyboardView view) {
        return view.downY;
    }

    /** Sends the key where a fling that was not a swipe went down. */
    public static void dispatchSwipe(KeyboardView view, int keyIndex, int x, int y,
            long eventTime) {
        view.detectAndSendKey(keyIndex);
        view.keySent = true;
    }
}
