package com.norsavia.internal2;

/**
 * Marker type of the SafeEditText helpers' constructors; callers pass null.
 */
public final class SafeEditTextAccess {
    private SafeEditTextAccess() {
    }
}
