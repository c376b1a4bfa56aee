package com.norsavia.secureinput.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.inputmethodservice.Keyboard;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norsavia.internal2.SafeEditTextSavedState;
import com.norsavia.internal2.SecureKeyboardController;
import com.norsavia.license.SdkLicenseViolationException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SafeEditTextTest {
    /** A host activity with one SafeEditText at the bottom of the screen. */
    public static class FieldActivity extends Activity {
        SafeEditText field;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            // The layout takes the first focus, so the field gets it only when the test asks.
            root.setFocusableInTouchMode(true);
            field = new SafeEditText(this);
            field.setId(1);
            root.addView(field, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            setContentView(root);
            root.requestFocus();
        }
    }

    private ActivityController<FieldActivity> controller;
    private SafeEditText field;

    private static int xml(String name) {
        return Resources.getSystem().getIdentifier(name, "xml", "android");
    }

    @Before
    public void setUp() {
        // addKeyboardLayout checks the licence; the live list takes the layouts behind that check.
        List<KeyboardLayout> layouts = SecureInputMethodSettings.getKeyboardLayouts();
        layouts.add(new KeyboardLayout(xml("password_kbd_qwerty"), xml("password_kbd_qwerty_shifted")));
        layouts.add(new KeyboardLayout(xml("password_kbd_symbols"), 0));
    }

    /** Starts the host activity and focuses the field, which shows the secure keyboard. */
    private void start() {
        controller = Robolectric.buildActivity(FieldActivity.class).setup();
        field = controller.get().field;
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(field.requestFocus());
    }

    @After
    public void tearDown() {
        SecureKeyboardController.getInstance().detach();
        SecureInputMethodSettings.clearKeyboardLayout();
        SecureInputMethodSettings.setShuffleKeys(false);
        SecureInputMethodSettings.setWindowSecureInputMode(WindowSecureInputMode.AdjustPan);
        SecureInputMethodSettings.setSecondarySymbolPosition(SecondarySymbolPosition.TopRight);
        SecureInputMethodSettings.setSecondarySymbolColor(Color.WHITE);
    }

    private static KeyboardView keyboard() {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static KeyboardView find(View v) {
        if (v instanceof KeyboardView) {
            return (KeyboardView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            KeyboardView k = find(((ViewGroup) v).getChildAt(i));
            if (k != null) {
                return k;
            }
        }
        return null;
    }

    private static Keyboard.Key key(KeyboardView kv, int code) {
        for (Keyboard.Key key : kv.getKeyboardLayout().getKeys()) {
            if (key.codes[0] == code) {
                return key;
            }
        }
        throw new AssertionError("no key " + code);
    }

    private static void touch(KeyboardView kv, Keyboard.Key key, int action) {
        long t = SystemClock.uptimeMillis();
        kv.dispatchTouchEvent(MotionEvent.obtain(t, t, action,
                kv.getPaddingLeft() + key.x + key.width / 2f, kv.getPaddingTop() + key.y + key.height / 2f, 0));
    }

    private static void tap(KeyboardView kv, int code) {
        touch(kv, key(kv, code), MotionEvent.ACTION_DOWN);
        touch(kv, key(kv, code), MotionEvent.ACTION_UP);
    }

    @Test
    public void typingOnTheSecureKeyboardFillsTheField() {
        start();
        tap(keyboard(), 'a');
        tap(keyboard(), 'b');
        tap(keyboard(), 'c');
        assertEquals("abc", field.getText().toString());
        assertEquals(3, field.getSelectionStart());
        // Kept encoded, and never in the platform's own text buffer.
        assertNotEquals("abc", SafeEditText.getStoredText(field).toString());
        assertEquals(0, ((TextView) field).length());
        // Each key press vibrates as set.
        Vibrator vibrator = (Vibrator) controller.get().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(SecureInputMethodSettings.getVibrationDuration(),
                shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void deleteShiftAndLayoutSwitchKeys() {
        start();
        KeyboardView kv = keyboard();
        tap(kv, 'a');
        tap(kv, 'b');
        tap(kv, Keyboard.KEYCODE_DELETE);
        Keyboard normal = kv.getKeyboardLayout();
        tap(kv, Keyboard.KEYCODE_SHIFT);
        assertNotSame(normal, kv.getKeyboardLayout());
        tap(kv, 'c');
        SecureKeyboardController.getInstance().suggestionsReady(Keyboard.KEYCODE_MODE_CHANGE, null);
        tap(kv, '1');
        assertEquals("ac1", field.getText().toString());
    }

    @Test
    public void rowsAreLaidOutWithinTheViewsInnerWidth() {
        start();
        shadowOf(Looper.getMainLooper()).idle();
        KeyboardView kv = keyboard();
        int inner = kv.getWidth() - kv.getPaddingLeft() - kv.getPaddingRight();
        assertTrue(inner > 0);
        for (Keyboard.Key key : kv.getKeyboardLayout().getKeys()) {
            assertTrue(key.x + key.width <= inner);
        }
        tap(kv, 'p');
        assertEquals("p", field.getText().toString());
    }

    @Test
    public void aSwipeAcrossTheKeyboardTypesNothing() {
        start();
        KeyboardView kv = keyboard();
        Keyboard.Key q = key(kv, 'q');
        float y = kv.getPaddingTop() + q.y + q.height / 2f;
        long t = SystemClock.uptimeMillis();
        kv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        for (int i = 1; i <= 5; i++) {
            kv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    5 + 60 * i, y, 0));
        }
        kv.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 305, y, 0));
        assertEquals("", field.getText().toString());
    }

    @Test
    public void focusShowsTheKeyboardAndPansTheWindowBackHidesIt() {
        start();
        View content = ((ViewGroup) controller.get().getWindow().getDecorView()).getChildAt(0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(SecureKeyboardController.getInstance().isShowing());
        assertTrue(content.getY() < 0);

        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertFalse(SecureKeyboardController.getInstance().isShowing());
        assertEquals(0f, content.getY(), 0f);
    }

    @Test
    public void aFocusListenerHearsTheFieldLoseFocus() {
        start();
        List<Boolean> heard = new ArrayList<Boolean>();
        field.setOnFocusChangeListener((v, hasFocus) -> heard.add(hasFocus));
        ((View) field.getParent()).requestFocus();
        assertEquals(Collections.singletonList(false), heard);
    }

    @Test
    public void adjustResizeShortensTheWindowUntilEnterHidesTheKeyboard() {
        SecureInputMethodSettings.setWindowSecureInputMode(WindowSecureInputMode.AdjustResize);
        start();
        Activity activity = controller.get();
        KeyboardView kv = keyboard();
        int keyboardHeight = kv.getKeyboardLayout().getHeight() + kv.getPaddingTop() + kv.getPaddingBottom();
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels - keyboardHeight,
                activity.getWindow().getAttributes().height);

        SecureKeyboardController.getInstance().suggestionsReady('\n', new int[]{'\n'});
        assertFalse(SecureKeyboardController.getInstance().isShowing());
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, activity.getWindow().getAttributes().height);
    }

    @Test
    public void shuffleDealsTheKeysOutOfTheLayoutsOrder() {
        SecureInputMethodSettings.setShuffleKeys(true);
        start();
        KeyboardView kv = keyboard();
        StringBuilder shown = new StringBuilder();
        for (Keyboard.Key key : kv.getKeyboardLayout().getKeys()) {
            shown.append(key.label);
        }
        StringBuilder given = new StringBuilder();
        for (Keyboard.Key key : new Keyboard(controller.get(), xml("password_kbd_qwerty")).getKeys()) {
            given.append(key.label);
        }
        assertNotEquals(given.toString(), shown.toString());
        tap(kv, 'q');
        assertEquals("q", field.getText().toString());
    }

    @Test
    public void secondarySymbolsAreDrawnAsSetAndEnteredByLongPress() {
        SecureInputMethodSettings.setSecondarySymbolColor(Color.RED);
        SecureInputMethodSettings.setSecondarySymbolPosition(SecondarySymbolPosition.BottomLeft);
        start();
        SecureKeyboardController.getInstance().suggestionsReady(Keyboard.KEYCODE_MODE_CHANGE, null);
        KeyboardView kv = keyboard();
        final List<String> drawn = new ArrayList<String>();
        kv.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                if (paint.getColor() == Color.RED) {
                    drawn.add(text + "@" + (int) x);
                }
            }
        });
        List<String> expected = new ArrayList<String>();
        Keyboard.Key withSymbol = null;
        for (Keyboard.Key key : kv.getKeyboardLayout().getKeys()) {
            if (key.popupCharacters != null) {
                withSymbol = key;
                expected.add(key.popupCharacters.charAt(0) + "@" + (kv.getPaddingLeft() + key.x
                        + SecureInputMethodSettings.getSecondarySymbolPaddingHorizontal()));
            }
        }
        assertFalse(expected.isEmpty());
        assertEquals(expected, drawn);

        touch(kv, withSymbol, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(SecureInputMethodSettings.getSecondarySymbolIntervalMs()));
        touch(kv, withSymbol, MotionEvent.ACTION_UP);
        assertEquals(withSymbol.popupCharacters.subSequence(0, 1), field.getText().toString());
    }

    @Test
    public void typedValueSurvivesARecreate() {
        start();
        tap(keyboard(), 'x');
        tap(keyboard(), 'y');
        controller.recreate();
        SafeEditText restored = controller.get().field;
        assertNotEquals(field, restored);
        assertEquals("xy", restored.getText().toString());
        assertEquals(2, restored.getSelectionStart());
    }

    @Test
    public void savedStateParcelCarriesOnlyAKeyThatIsTakenOnce() {
        start();
        field.setText("secret");
        field.setSelection(6);
        Parcel parcel = Parcel.obtain();
        field.onSaveInstanceState().writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        assertFalse(new String(bytes, StandardCharsets.UTF_16LE).contains("secret"));
        parcel.setDataPosition(0);
        Parcelable state = SafeEditTextSavedState.CREATOR.createFromParcel(parcel);

        SafeEditText first = new SafeEditText(controller.get());
        first.onRestoreInstanceState(state);
        assertEquals("secret", first.getText().toString());
        assertEquals(6, first.getSelectionStart());
        SafeEditText second = new SafeEditText(controller.get());
        second.onRestoreInstanceState(state);
        assertEquals("", second.getText().toString());
    }

    @Test
    public void tapOnTheFieldMovesTheCursor() {
        start();
        field.setText("abc");
        field.setSelection(0);
        field.draw(new Canvas(Bitmap.createBitmap(320, 100, Bitmap.Config.ARGB_8888)));
        // Right of the last character.
        float end = field.getWidth() - 1;
        long t = SystemClock.uptimeMillis();
        field.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, end, 10, 0));
        field.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, end, 10, 0));
        assertEquals(3, field.getSelectionStart());
        field.onKey('z');
        assertEquals("abcz", field.getText().toString());
    }

    @Test
    public void addingALayoutNeedsTheLicence() {
        KeyboardLayout layout = new KeyboardLayout(xml("password_kbd_numeric"), 0);
        try {
            SecureInputMethodSettings.addKeyboardLayout(layout);
            fail();
        } catch (SdkLicenseViolationException expected) {
            assertFalse(SecureInputMethodSettings.getKeyboardLayouts().contains(layout));
        }
    }
}
