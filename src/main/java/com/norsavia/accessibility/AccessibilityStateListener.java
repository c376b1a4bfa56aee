package com.norsavia.accessibility;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Told when the SDK's accessibility service is turned on or off.
 */
@PublicAPI
public interface AccessibilityStateListener {
    void onAccessibilityStateChanged(boolean enabled);
}
