package com.norsavia.internal2;

/**
 * Marker type that makes a constructor's signature distinct; callers pass null.
 */
public final class SyntheticConstructorMarker {

    private SyntheticConstructorMarker() {
    }
}
