package com.norsavia.internal2;

/**
 * Options that the start hands to the service locator.
 */
final class ServiceLocatorOptions {
    /** The update target of a plain start: no component asks for its own. */
    private static final long DEFAULT_UPDATE_TARGET = 0L;

    private ServiceLocatorOptions() {
    }

    static long getDefault() {
        return DEFAULT_UPDATE_TARGET;
    }
}
