/*
 * Passes long clicks on a SafeEditText to the field's stored listener, if any. It always returns
 * true, so the long click is consumed even when no listener ran.
 */
package com.norsavia.internal2;

import android.view.View;

import com.norsavia.secureinput.widget.SafeEditText;

public class SafeEditTextLongClickListener implements View.OnLongClickListener {

    final SafeEditText editText;

    public SafeEditTextLongClickListener(final SafeEditText editText) {
        this.editText = editText;
    }

    @Override
    public boolean onLongClick(final View view) {
        if (SafeEditText.getLongClickListener(editText) != null) {
            SafeEditText.getLongClickListener(editText).onLongClick(view);
        }
        return true;
    }
}
