package com.norsavia.accessibility;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * The device has no accessibility settings screen to open.
 */
@PublicAPI
public class OpenAccessibilitySettingsException extends Exception {
    private static final long serialVersionUID = 1L;
}
