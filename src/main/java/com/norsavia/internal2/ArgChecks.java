package com.norsavia.internal2;

/**
 * Argument checks.
 */
public final class ArgChecks {
    private ArgChecks() {
    }

    /** Returns value, or throws NullPointerException when it is null. */
    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
