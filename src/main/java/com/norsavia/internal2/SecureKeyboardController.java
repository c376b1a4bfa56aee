/*
 * Keeps one shared controller that owns a keyboard dialog for one activity at a time. It builds
 * that dialog's normal and shifted layouts from the input settings, and it resizes or pans the
 * activity window while the keyboard is shown. attach must run before show or hide, and attaching
 * a different activity first detaches the previous one. Key events from the dialog arrive through
 * the listener methods. There, special codes switch the layout, toggle shift or hide the keyboard,
 * and every other code goes to the registered key listener. Message strings and the
 * getSystemService name are built at run time by decodeString from a shared byte table.
 */
package com.norsavia.internal2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.norsavia.secureinput.widget.KeyboardLayout;
import com.norsavia.secureinput.widget.KeyboardView;
import com.norsavia.secureinput.widget.SecureInputMethodSettings;
import com.norsavia.secureinput.widget.WindowSecureInputMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A singleton controller that manages the secure keyboard's layouts
 * and lifecycle for an activity.
 */
public final class SecureKeyboardController implements KeyboardActionListener {

    /**
     * Consecutive entries are read by decodeString as differences between successive output bytes.
     * Single entries are also passed as its arguments, so every value and its position must stay
     * unchanged.
     */
    private final static byte[] encodedTable = new byte[]{50, 9, 100, -86, 1, 35,
            -26, -20, 81, -1, 9, -87, 14, -11, 12, 72, -80, -2, 9, -4, 12, -17,
            -7, 54, -44, 11, -1, 43, 26, -5, -63, 41, 27, -75, 6, -20, 54, -44,
            11, -1, -14, 57, 26, -5, -78, 1, 30, -34, 13, -14, 0, 75, -1, 9, -87,
            14, -11, 12, 72, -80, -2, 9, -4, 12, -17, -7, 54, -44, 11, -1, 43, 26,
            -5, -63, 1, 28, -19, -7, 7, 4, -18, 14, 61, -1, 9, -87, 14, -11, 12,
            72, -80, -2, 9, -4, 12, -17, -7, 54, -44, 11, -1, 43, 26, -5, -63,
            -19, -1, 1, -13, 13, -9, 11, -2, 69, -84, 5, 79, -65, -2, -17, 11,
            -13, 13, -11, -5, 89, -67, 2, -13, 71, -77, 84, -66, -3, 69, -78, -7,
            9, 0, 62, 14, -36, -37, 5, 68, -89, 10, -6, 85, -67, 2, -11, 0, 76,
            -80, -2, 13, -11, 15, -17, 13, 31, -41, -3, 74, -1, -22, -33, 79, -65,
            -21, 21, -8, -3, 11, -1, -10, 7, 69, -75, 6, -20, 23, -13, 14, -17,
            14, 68, -76, 11, -24, 10, -6, 1, 1, 69, 14, -33, -51, 84, -76, 7, 4,
            -18, -1, 84, -79, 1, 9, 69, -75, 6, -20, 23, -13, 14, -17, 14, 68, -77,
            -8, 2, -1, 84, -66, -3, 69, -83, 3, 11, 2, -6, 3, -3, 4, 1, 54, 14, -35,
            -30, -11, 0, 76, -51, -18, -15, 0, 11, -5, 7, -12, 69, -51, -3, 0, 25,
            -26, -20, 23, -13, 14, -17, 14, 24, -21, -24, 10, -6, 1, 76, -1, 13, 7,
            -16, 17, -19, 5, -3, 1, 26, -17, -19, 4, 76, -1, 9, -87, 14, -11, 12, 72,
            -84, 15, -19, 4, 58, 26, -5, -78 };
    /**
     * Read only in keyReleased, where decodeSeed + 5 becomes a decodeString offset; changing it
     * moves where that string is read from in the table.
     */
    private static int decodeSeed = 199;

    /**
     * True below API level 11. In that case attach forces zero label padding and turns AdjustPan
     * into AdjustResize, and createLayout uses the holder constructor that takes no size.
     */
    private static final boolean legacyWindowMode = android.os.Build.VERSION.SDK_INT < 11;
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed controller.
     */
    private static volatile SecureKeyboardController instance;
    /**
     * Parallel to shiftedLayouts: index i in both comes from the i-th configured layout, with null
     * in shiftedLayouts when that layout has no shifted id. layoutIndex indexes both lists.
     */
    private final List<KeyboardLayoutHolder> normalLayouts = new ArrayList<KeyboardLayoutHolder>();
    private final List<KeyboardLayoutHolder> shiftedLayouts = new ArrayList<KeyboardLayoutHolder>();
    private SecureKeyboardDialog keyboardPopup;
    private Activity activity;
    /**
     * Set only when AdjustPan actually moved content, and cleared by restoreWindow; savedViewY
     * holds its Y from before the move.
     */
    private View adjustedView;
    private boolean vibrateEnabled;
    private Vibrator vibrator;
    private int vibrateDuration;
    private boolean showing;
    private int layoutIndex;
    private boolean shifted;
    private int themeRes;
    private int keyboardHeight;
    private WindowSecureInputMode windowMode;
    private float savedViewY;
    private SecureKeyListener keyListener;

    /**
     * Creates the instance lazily under the class lock; the second null check stops two racing
     * threads from both constructing one.
     */
    public static SecureKeyboardController getInstance() {
        if (instance == null) {
            synchronized (SecureKeyboardController.class) {
                if (instance == null) instance = new SecureKeyboardController();
            }
        }
        return instance;
    }

    private SecureKeyboardController() {}

    @SuppressLint("InlinedApi")
    public void attach(Activity activity) {
        // Reattaching the same activity returns at once, keeping the current layouts, layout
        // index, shift and showing state.
        if (this.activity != null && this.activity.equals(activity)) return;
        // The popup of another activity is hidden and released first, so that activity's window
        // is restored.
        detach();

        this.activity = activity;
        // Vibration settings are read once per attach, so changes only take effect on the next
        // attach to a different activity.
        vibrateEnabled = SecureInputMethodSettings.isVibrationEnabled();
        if (vibrateEnabled) {
            vibrateDuration = SecureInputMethodSettings.getVibrationDuration();
            vibrator = (Vibrator)this.activity.getSystemService(decodeString(
                    encodedTable[31] - 1, encodedTable[78], encodedTable[50]));
        }
        themeRes = 16973840;
        keyboardPopup = new SecureKeyboardDialog(activity, themeRes, new KeyEvent.DispatcherState());

        if (legacyWindowMode) {
            SecureInputMethodSettings.setLabelPadding(0);
            if (SecureInputMethodSettings
                    .getWindowSecureInputMode() == WindowSecureInputMode.AdjustPan) {
                SecureInputMethodSettings
                        .setWindowSecureInputMode(WindowSecureInputMode.AdjustResize);
            }
        }

        // Read after the legacy override, so adjustWindow and restoreWindow see the replaced mode.
        windowMode = SecureInputMethodSettings.getWindowSecureInputMode();
        // Must follow creation of keyboardPopup because it reads the keyboard view's padding. It
        // also resets layoutIndex to 0, so the next lines show the first normal layout.
        buildLayouts();
        keyboardPopup.setKeyboardLayout(this);
        keyboardPopup.setKeyboardModel(normalLayouts.get(layoutIndex));
    }

    private void buildLayouts() {
        normalLayouts.clear();
        shiftedLayouts.clear();
        List<KeyboardLayout> layouts = SecureInputMethodSettings.getKeyboardLayouts();
        // With no layouts, normalLayouts would be empty, get(0) in attach would throw and the
        // modulo in suggestionsReady would divide by zero, so this case is rejected here.
        if (layouts.size() == 0) { throw new IllegalStateException(decodeString(
                encodedTable[50], 0x6f | encodedTable[50], 0x1f1 & (0x6f | encodedTable[50]))); }

        final DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        KeyboardView kbView = keyboardPopup.getKeyboardView();
        // Each layout is sized to the display minus the keyboard view padding; for example, a
        // width of 1080 with 16 px padding on each side gives 1048.
        int deviceWidth = displayMetrics.widthPixels - kbView.getPaddingLeft()
                - kbView.getPaddingRight();
        int deviceHeight = displayMetrics.heightPixels - kbView.getPaddingTop()
                - kbView.getPaddingBottom();

        for (KeyboardLayout layout : layouts) {
            normalLayouts.add(createLayout(layout.getKeyboardId(), deviceWidth, deviceHeight));
            if (layout.getShiftedKeyboardId() != 0) {
                shiftedLayouts.add(createLayout(layout.getShiftedKeyboardId(), deviceWidth,
                        deviceHeight));
            } else {
                shiftedLayouts.add(null);
            }
        }

        shifted = false;
        layoutIndex = 0;
    }

    private KeyboardLayoutHolder createLayout(int xmlLayoutResId, int width, int height) {
        if (!legacyWindowMode) { return new KeyboardLayoutHolder(activity, xmlLayoutResId, 0,
                width, height); }
        return new KeyboardLayoutHolder(activity, xmlLayoutResId);
    }

    public void show(int windowHeight) {
        if (activity == null) { throw new IllegalStateException(decodeString(encodedTable[79],
                0xa9 | encodedTable[79], encodedTable[23] + 1)); }
        // Repeated show calls are ignored, so the window is not adjusted twice and savedViewY is
        // not overwritten with an already panned position.
        if (showing) return;

        adjustWindow(windowHeight);
        keyboardPopup.show();
        showing = true;
    }

    public void hide() {
        if (activity == null) { throw new IllegalStateException(decodeString(encodedTable[79],
                0xa9 | encodedTable[79], encodedTable[23] + 1)); }
        // Ignored when not showing, so restoreWindow only undoes an adjustment that show made.
        if (!showing) return;

        restoreWindow();
        keyboardPopup.hide();
        showing = false;
    }

    @SuppressLint("NewApi")
    private void adjustWindow(int height) {
        if (windowMode == WindowSecureInputMode.Unchanged) return;

        // For AdjustResize with a display height of 1920 and a 600 px keyboard, the window becomes
        // 1320 px tall and pinned to the top.
        keyboardHeight = keyboardPopup.getKeyboardHeight();
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        int windowHeight = displayMetrics.heightPixels;

        if (windowMode == WindowSecureInputMode.AdjustResize) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(activity.getWindow().getAttributes());
            params.height = windowHeight - keyboardHeight;
            params.gravity = Gravity.TOP;
            activity.getWindow().setAttributes(params);
        } else if (windowMode == WindowSecureInputMode.AdjustPan) {
            // The parameter is the text box bottom in pixels. For example, a bottom of 1500 with a
            // 600 keyboard, a 1920 display and 20 padding gives a scroll of 200, and the content
            // moves up 200. A result of zero or less means the box is already clear, so
            // adjustedView stays null.
            int textBoxBottom = height;
            int padding = SecureInputMethodSettings.getAdjustPanPadding();
            int scrollDist = textBoxBottom + keyboardHeight - windowHeight + padding;
            if (scrollDist <= 0) return;

            ViewGroup decorView = (ViewGroup)activity.getWindow().getDecorView();
            // Only the decor view's first child is moved; a decor view with no children leaves
            // nothing to restore.
            if (decorView.getChildCount() > 0) {
                adjustedView = decorView.getChildAt(0);
                savedViewY = adjustedView.getY();
                adjustedView.setY(-scrollDist);
            }
        }
    }

    @SuppressLint("NewApi")
    private void restoreWindow() {
        if (windowMode == WindowSecureInputMode.Unchanged) return;

        if (windowMode == WindowSecureInputMode.AdjustResize) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(activity.getWindow().getAttributes());
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            activity.getWindow().setAttributes(params);
        } else if (windowMode == WindowSecureInputMode.AdjustPan && adjustedView != null) {
            adjustedView.setY(savedViewY);
            adjustedView = null;
        }
    }

    public void detach() {
        if (activity != null) {
            hide();
            // Dismiss is skipped for a finishing activity, but the popup reference is dropped
            // either way. hide has already restored the window.
            if (!activity.isFinishing()) {
                keyboardPopup.dismiss();
            }
            keyboardPopup = null;
            activity = null;
        }
    }

    public boolean isShowing() {
        return showing;
    }

    public void setKeyListener(SecureKeyListener listener) {
        keyListener = listener;
    }

    // ---- KeyboardActionListener methods ---- //

    @Override
    public void shift() {}

    @Override
    public void backspace() {}

    @Override
    public void enter() {}

    @Override
    public void hideKeyboard() {}

    @Override
    public void keyPressed(int key) {
        // Logs and vibrates for the configured duration; characters are delivered in
        // suggestionsReady, not here.
        logDebug(decodeString(-encodedTable[167], -encodedTable[167] | 0xc8, -encodedTable[166]), key);
        if (vibrateEnabled) vibrator.vibrate(vibrateDuration);
    }

    @Override
    public void keyReleased(int key) {
        logDebug(decodeString(-encodedTable[167], decodeSeed + 5, encodedTable[263]), key);
    }

    private void dispatchKey(int key) {
        if (keyListener == null) return;
        keyListener.onKey(key);
    }

    @Override
    public void suggestionsReady(int key, int[] suggestions) {
        logDebug(decodeString(-encodedTable[167], 274, -encodedTable[47]), key, Arrays.toString(suggestions));

        // Code -2 cycles through layouts and clears shift; with three layouts, index 2 wraps back
        // to 0.
        if (key == -2) {
            // switch to the next layout
            layoutIndex = (layoutIndex + 1) % normalLayouts.size();
            shifted = false;
            keyboardPopup.setKeyboardModel(normalLayouts.get(layoutIndex));
        } else if (key == -1) {
            // toggle the shifted layout
            shifted = !shifted;
            if (shifted) {
                // When the current layout has no shifted variant, the flag still flips but the
                // normal model stays. The next -1 then reapplies the normal layout.
                KeyboardLayoutHolder shiftedLayout = shiftedLayouts.get(layoutIndex);
                if (shiftedLayout != null) keyboardPopup.setKeyboardModel(shiftedLayout);
            } else {
                keyboardPopup.setKeyboardModel(normalLayouts.get(layoutIndex));
            }
        } else if (key == -3) {
            hide();
        } else if (key == '\n') {
            // A newline is sent as -4, while -5 and all other codes pass through unchanged; with
            // no listener set, dispatchKey drops them.
            dispatchKey(-4);
        } else if (key == -5) {
            dispatchKey(-5);
        } else {
            dispatchKey(key);
        }
    }

    @Override
    public void textCommitted(CharSequence text) {
        logDebug(decodeString(-encodedTable[167], encodedTable[50], encodedTable[12]), text);
    }

    /**
     * Discards its arguments, so the messages built at each call site are never output.
     */
    private static void logDebug(String message, Object... args) {}

    /** Decodes a string from the encoded table. */
    private static String decodeString(int value, int offset, int length) {
        byte[] table = encodedTable;
        // The first output byte is value + 78. Each later byte is the previous one minus
        // table[index], where index starts at 278 - offset and advances by one per byte, and
        // length + 8 bytes are produced. The bytes become chars with a zero high byte and the
        // result is interned.
        int index = 278 - offset;
        value += 78;
        length += 8;
        byte[] out = new byte[length];
        int pos = 0;
        int last = length - 1;
        boolean write = true;
        int delta = 0;
        for (;;) {
            if (write) {
                out[pos] = (byte)value;
                if (pos++ == last) {
                    return new String(out, 0).intern();
                }
                write = false;
                delta = table[index];
            } else {
                index++;
                value = value + -delta;
                write = true;
            }
        }
    }

}
