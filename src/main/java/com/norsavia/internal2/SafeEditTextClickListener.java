/*
 * Click handler for a SafeEditText. It shows the secure keyboard when the field has focus and the
 * keyboard manager reports the keyboard hidden, then passes the click to any listener the field
 * stores.
 */
package com.norsavia.internal2;

import android.view.View;

import com.norsavia.secureinput.widget.SafeEditText;

public class SafeEditTextClickListener implements View.OnClickListener {
    final SafeEditText editText;

    public SafeEditTextClickListener(final SafeEditText editText) {
        this.editText = editText;
    }

    @Override
    public void onClick(final View view) {
        if (editText.hasFocus() && !SafeEditText.getKeyboardManager(editText).isShowing()) {
            editText.showSecureKeyboard();
        }
        if (SafeEditText.getClickListener(editText) != null) {
            SafeEditText.getClickListener(editText).onClick(view);
        }
    }
}
