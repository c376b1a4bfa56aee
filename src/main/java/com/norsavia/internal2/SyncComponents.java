package com.norsavia.internal2;

import android.content.Context;
import android.util.Log;

import com.norsavia.license.SdkLicenseViolationException;

/**
 * Starts the periodic sending of statistics, and the Wi-Fi reputation listener, whose Wi-Fi state
 * notifier tracks the connections for the Wi-Fi statistics.
 */
final class SyncComponents {
    private static final String TAG = SyncComponents.class.getSimpleName();

    /** The notifier holds its listeners weakly; this one is kept for the process's life. */
    private static WifiReputationListener wifiListener;

    private SyncComponents() {
    }

    static void start(Context context) {
        StatisticsScheduler.start(context);
        try {
            wifiListener = new WifiReputationListener(context);
        } catch (SdkLicenseViolationException e) {
            Log.w(TAG, "Wi-Fi reputation not started", e);
        }
    }
}
