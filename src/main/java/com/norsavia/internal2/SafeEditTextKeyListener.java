/*
 * Passes key events on a SafeEditText to the field's stored key handler. With no handler set it
 * returns false, so the event is not consumed.
 */
package com.norsavia.internal2;

import android.view.KeyEvent;
import android.view.View;

import com.norsavia.secureinput.widget.SafeEditText;

public class SafeEditTextKeyListener implements View.OnKeyListener {

    final SafeEditText editText;

    public SafeEditTextKeyListener(final SafeEditText editText) {
        this.editText = editText;
    }

    @Override
    public boolean onKey(final View view, final int keyCode, final KeyEvent event) {
        if (SafeEditText.getKeyHandler(editText) != null) {
            return SafeEditText.getKeyHandler(editText).onKey(view, keyCode, event);
        }
        return false;
    }
}
