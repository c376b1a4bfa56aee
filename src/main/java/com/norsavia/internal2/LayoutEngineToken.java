package com.norsavia.internal2;

/**
 * Marker type of the TextLayoutEngine constructor; callers pass null.
 */
public final class LayoutEngineToken {
    private LayoutEngineToken() {
    }
}
