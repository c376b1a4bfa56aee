/*
 * Passes every system-settings change that the observer did not cause itself to
 * WifiProxyManager.syncProxySettings, along with the manager's current proxyData.
 */
package com.norsavia.internal2;

import android.database.ContentObserver;

class SettingsObserver extends ContentObserver {
    final WifiProxyManager owner;

    SettingsObserver(WifiProxyManager parentManager) {
        super(null);
        owner = parentManager;
    }

    @Override
    public void onChange(boolean selfChange) {
        if (!selfChange) {
            owner.syncProxySettings(owner.context.getContentResolver(), owner.proxyData);
        }
    }
}
