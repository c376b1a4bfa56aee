package com.norsavia.wifi;

import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Listener for receiving WiFi settings change events
 */
@PublicAPI
public interface WifiStateChangedListener {
    /**
     * New event is received
     *
     * @param wifiState     state (see {@link NetworkInfo.State})
     * @param wifiInfo additional information (valid only on some events)
     */
    void onWifiStateChanged(final NetworkInfo.State wifiState,
                            final WifiInfo wifiInfo);
}
