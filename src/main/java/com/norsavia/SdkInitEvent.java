package com.norsavia;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Events that the SDK start reports to its init listeners.
 */
@PublicAPI
public enum SdkInitEvent {
    /** The native libraries are loaded and every start step has run. */
    NativeInited
}
