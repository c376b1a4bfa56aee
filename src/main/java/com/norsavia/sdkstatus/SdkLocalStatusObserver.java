package com.norsavia.sdkstatus;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Told when the status of an SDK component changes; the new states are read from
 * {@link SdkLocalStatus}.
 */
@PublicAPI
public interface SdkLocalStatusObserver {
    void onStatusChanged(SdkLocalStatus status);
}
