package com.norsavia.internal2;

import android.content.Context;
import android.inputmethodservice.Keyboard;

/**
 * One keyboard layout of the secure keyboard, loaded from its XML resource.
 */
public class KeyboardLayoutHolder extends Keyboard {
    public KeyboardLayoutHolder(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    public KeyboardLayoutHolder(Context context, int xmlLayoutResId, int modeId, int width,
            int height) {
        super(context, xmlLayoutResId, modeId, width, height);
    }
}
