package com.norsavia.internal2;

/**
 * Marker type of the constructors that only the SDK's own classes call; callers pass null.
 */
public final class AccessMarker {

    private AccessMarker() {
    }
}
