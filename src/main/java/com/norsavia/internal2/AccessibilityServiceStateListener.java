package com.norsavia.internal2;

/**
 * Told when the SDK's accessibility service is turned on or off.
 */
public interface AccessibilityServiceStateListener {
    void notifyStateChanged(boolean state);
}
