package com.norsavia.internal2;

import android.database.ContentObserver;

/**
 * Observes settings changes for a NetworkMonitor and, on a mobile connection, passes the monitor's
 * stored cursor values to its listener.
 */
final class NetworkSettingsObserver extends ContentObserver {

    final NetworkMonitor proxyManager;

    NetworkSettingsObserver(NetworkMonitor manager) {
        // A null Handler makes onChange run on whichever thread the framework delivers on, not the
        // main thread.
        super(null);
        proxyManager = manager;
    }

    @Override
    public void onChange(boolean selfChange) {
        if (!selfChange && proxyManager.hasPermission) {
            proxyManager.activeNetworkInfo = proxyManager.connectivityManager.getActiveNetworkInfo();
            proxyManager.readSettingsCursor(proxyManager.context.getContentResolver());
            // Type 0 is ConnectivityManager.TYPE_MOBILE, so only mobile connections notify; any
            // listener failure is swallowed so the observer keeps running.
            if (proxyManager.activeNetworkInfo != null && proxyManager.activeNetworkInfo.getType() == 0) {
                try {
                    proxyManager.notifyListener(proxyManager.cursorValue, proxyManager.cursorIntValue);
                } catch (Throwable t) {
                    // ignored
                }
            }
        }
    }
}
