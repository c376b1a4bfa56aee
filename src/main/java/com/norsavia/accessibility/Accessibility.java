package com.norsavia.accessibility;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * The SDK's accessibility service as the host sees it: whether the user has turned it on, the
 * system screen to turn it on, and a listener for changes.
 */
@PublicAPI
public interface Accessibility {
    /**
     * Opens the system's accessibility settings.
     *
     * @throws OpenAccessibilitySettingsException if the device has no such screen
     */
    void openSettings() throws OpenAccessibilitySettingsException;

    boolean isSettingsOn();

    void setStateListener(AccessibilityStateListener listener);
}
