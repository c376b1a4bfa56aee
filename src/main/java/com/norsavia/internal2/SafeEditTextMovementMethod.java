/*
 * Handles cursor placement and horizontal scrolling for a SafeEditText from touch input only, and
 * leaves key, trackball and generic motion events unhandled. Every touch event is fed to a
 * GestureDetector that calls back onDown and onScroll on this same object. When the finger lifts,
 * the touched x position is mapped to a character index and the selection moves there. Scrolling
 * shifts the character layout, sets its resetPending flag and asks the view to redraw.
 */
package com.norsavia.internal2;

import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.MovementMethod;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.norsavia.secureinput.widget.SafeEditText;

/**
 * Handles user input to move the cursor around or scroll the text.
 */
public class SafeEditTextMovementMethod extends GestureDetector.SimpleOnGestureListener
    implements MovementMethod {

    final SafeEditText editText;
    private GestureDetector gestureDetector;

    @Override
    public void initialize(TextView widget, Spannable text) {}

    @Override
    public boolean onKeyDown(TextView widget, Spannable text, int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(TextView widget, Spannable text, int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyOther(TextView view, Spannable text, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_UP:
            // With no stored text there is no character to land on, so the lift is ignored.
            if (TextUtils.isEmpty(SafeEditText.getStoredText(editText))) {
                break;
            }
            float x = event.getX();
            SafeEditText.moveSelection(editText, SafeEditText.getCharLayout(editText).charIndexAt(x));
            break;
        default:
            break;
        }
        // Returning true claims every touch, including the ones ignored above.
        return true;
    }

    @Override
    public boolean onTrackballEvent(TextView widget, Spannable text, MotionEvent event) {
        return false;
    }

    @Override
    public boolean onGenericMotionEvent(TextView widget, Spannable text, MotionEvent event) {
        return false;
    }

    @Override
    public boolean canSelectArbitrarily() {
        return false;
    }

    @Override
    public void onTakeFocus(TextView widget, Spannable text, int direction) {}

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceX is the scroll since the previous callback, so the layout moves by that amount
        // before the view redraws.
        SafeEditText.getCharLayout(editText).scrollBy(distanceX);
        SafeEditText.getCharLayout(editText).resetPending = true;
        editText.invalidate();
        return true;
    }

    private SafeEditTextMovementMethod(SafeEditText editText) {
        this.editText = editText;
        this.gestureDetector = new GestureDetector(editText.getContext(), this);
    }

    public SafeEditTextMovementMethod(SafeEditText editText, SafeEditTextAccess access) {
        this(editText);
    }
}
