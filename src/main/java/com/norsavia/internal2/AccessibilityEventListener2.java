package com.norsavia.internal2;

/**
 * Told when the SDK's accessibility service is turned on or off.
 */
public interface AccessibilityEventListener2 {
    void notifyStateChanged(boolean state);
}
