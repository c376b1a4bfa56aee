/*
 * Flips a SafeEditText's cursor-on flag each time it runs, then posts CursorInvalidateTask to the
 * view's Handler so the redraw happens on that handler's thread.
 */
package com.norsavia.internal2;

import android.os.Handler;

import com.norsavia.secureinput.widget.SafeEditText;

/**
 * Task to animate the cursor.
 */
public class SafeEditTextUpdater implements Runnable {
    final SafeEditText editText;
    private final Runnable invalidateRunnable;

    private SafeEditTextUpdater(SafeEditText editText) {
        this.editText = editText;

        invalidateRunnable = new CursorInvalidateTask(SafeEditTextUpdater.this);
    }

    @Override
    public void run() {
        SafeEditText.setCursorOn(editText, !SafeEditText.isCursorOn(editText));
        Handler handler = editText.getHandler();
        // getHandler returns null while the view is not attached to a window, so no redraw is
        // posted then.
        if (handler != null) {
            handler.post(invalidateRunnable);
        }
    }

    public SafeEditTextUpdater(SafeEditText editText, SafeEditTextAccess access) {
        this(editText);
    }
}
