package com.norsavia.secureinput.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.norsavia.internal2.SecureKeyboardController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SafeEditTextTest {
    private ActivityController<Activity> controller;
    private Activity activity;
    private SafeEditText field;

    private static int xml(String name) {
        return Resources.getSystem().getIdentifier(name, "xml", "android");
    }

    @Before
    public void setUp() {
        // addKeyboardLayout checks the licence; the live list takes the layout behind that check.
        SecureInputMethodSettings.getKeyboardLayouts().clear();
        SecureInputMethodSettings.getKeyboardLayouts().add(
                new KeyboardLayout(xml("password_kbd_qwerty"), xml("password_kbd_qwerty_shifted")));
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        FrameLayout root = new FrameLayout(activity);
        field = new SafeEditText(activity);
        root.addView(field, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        SecureKeyboardController.getInstance().detach();
        SecureInputMethodSettings.getKeyboardLayouts().clear();
    }


    private static KeyboardView findKeyboard(View v) {
        if (v instanceof KeyboardView) {
            return (KeyboardView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                KeyboardView k = findKeyboard(g.getChildAt(i));
                if (k != null) {
                    return k;
                }
            }
        }
        return null;
    }

    private static void tap(KeyboardView kv, String label) {
        for (Keyboard.Key key : kv.getKeyboardLayout().getKeys()) {
            if (key.label != null && label.contentEquals(key.label)) {
                float x = kv.getPaddingLeft() + key.x + key.width / 2f;
                float y = kv.getPaddingTop() + key.y + key.height / 2f;
                long t = SystemClock.uptimeMillis();
                kv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                kv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
        }
        throw new AssertionError("no key " + label);
    }

    @Test
    public void typingOnTheSecureKeyboardFillsTheField() {
        assertTrue(field.requestFocus());
        KeyboardView kv = findKeyboard(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        tap(kv, "a");
        tap(kv, "b");
        tap(kv, "c");
        assertEquals("abc", field.getText().toString());
        assertEquals(3, field.getSelectionStart());
        assertNotEquals("abc", SafeEditText.getStoredText(field).toString());
        assertEquals(0, ((android.widget.TextView) field).length());
    }
}
