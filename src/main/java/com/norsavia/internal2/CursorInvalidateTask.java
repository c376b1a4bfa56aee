package com.norsavia.internal2;

/**
 * Redraws the field on the UI thread after the blink task has flipped the cursor.
 */
class CursorInvalidateTask implements Runnable {
    final SafeEditTextUpdater updater;

    CursorInvalidateTask(SafeEditTextUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void run() {
        updater.editText.invalidate();
    }
}
