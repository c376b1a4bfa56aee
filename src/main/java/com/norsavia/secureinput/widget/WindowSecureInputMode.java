package com.norsavia.secureinput.widget;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * How the activity's window makes room for the secure keyboard while it is shown.
 */
@PublicAPI
public enum WindowSecureInputMode {
    /** The content is moved up until the focused field clears the keyboard. */
    AdjustPan,
    /** The window is shortened by the keyboard's height. */
    AdjustResize,
    /** The window is left as it is. */
    Unchanged
}
