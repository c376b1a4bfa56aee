package com.norsavia.internal2;

import android.util.Log;

import com.norsavia.firmware.FirmwareCheckResult;

import java.io.IOException;

/**
 * Starts the checks of the device that report once the antivirus is up, and the firmware check.
 */
final class ScanComponents {
    private static final String TAG = ScanComponents.class.getSimpleName();

    private ScanComponents() {
    }

    static void init() {
        FirmwareReporter.startDelayedReport();
        // The firmware check asks the cloud, so it runs off the starting thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkFirmware();
            }
        }).start();
    }

    static void checkFirmware() {
        try {
            FirmwareCheckResult result = new FirmwareChecker().checkFirmware();
            Log.i(TAG, "Firmware " + result.getVerdict()
                    + (result.isUpdateAvalable() ? ", update " + result.getUpdateVersion() : ""));
        } catch (IOException e) {
            Log.w(TAG, "Firmware check failed", e);
        }
    }
}
