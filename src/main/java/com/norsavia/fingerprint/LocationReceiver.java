package com.norsavia.fingerprint;

import android.location.Location;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Callback interface for passing request results for {@link SmFingerprint#requestLocation}.
 */
@PublicAPI
public interface LocationReceiver {
    /**
     * Called when new location is obtained.
     * @param location new location.
     */
    void onSuccess(Location location);
    /**
     * Called when location is not obtained.
     * @param reason Error code.
     */
    void onError(int reason);
}
