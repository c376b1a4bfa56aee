/*
 * Mutable enabled flag; IndexUpdater creates a fresh map of these for each Index it builds and
 * exposes it through getFlags.
 */
package com.norsavia.internal2;

public class FlagState implements UpdateTarget {
    private boolean enabled;

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
