package com.norsavia.internal2;

/**
 * A target that an update index switches on or off.
 */
public interface UpdateTarget {
    boolean isEnabled();
}
