/*
 * Runs a one-time background check that decides whether to send firmware statistics. It first
 * sleeps ten seconds. It then reads two millisecond timestamps from the shared settings holder and
 * a threshold from the license manager. When both time conditions hold and the send succeeds, it
 * stores the current time through setLongE and calls reset on the settings.
 */
package com.norsavia.internal2;

import android.util.Log;

import java.util.concurrent.TimeUnit;

final class DelayedReportThread extends Thread {

    @Override // java.lang.Thread, java.lang.Runnable
    public void run() {
        try {
            // Waits 10 seconds before reading settings. An interrupt only ends the wait early, and
            // the check still runs.
            Thread.sleep(10000L);
        } catch (InterruptedException unused) {
        }
        SettingsAccessor settings = ServiceStateHolder.getInstance();
        long lastReportTime = settings.getLongF();
        // Milliseconds elapsed since the value from getLongI. For example, a value stored 5000 ms
        // ago gives 5000.
        long longTickCount = System.currentTimeMillis() - settings.getLongI();
        Log.i(FirmwareReporter.TAG, String.format(decodeString(encodedTable[21] + 1, encodedTable[21], encodedTable[21] + 1).intern(), longTickCount));
        // Reports when lastReportTime is 0 or more than one day old. The time since getLongI must
        // also exceed getUsageCount.
        if (lastReportTime == 0 || System.currentTimeMillis() - lastReportTime > TimeUnit.DAYS.toMillis(1L)) {
            // Because && short-circuits, sendFirmwareStatistics is called only when the elapsed
            // time is above the usage count. If it returns false, the settings are left unchanged.
            if (longTickCount > LicenseManager2.getInstance().getUsageCount() && FirmwareReporter.sendFirmwareStatistics()) {
                settings.setLongE(System.currentTimeMillis());
                settings.reset();
            }
        }
    }

    private static final byte[] encodedTable = new byte[]{89, 42, -17, 119, -21, -4, 8, 69, -83, 10, -5, 11, -2, 69, -84, 12, 3, 69, -70, -3, -9, -1, -1, 84, -83, -1, 19, -17, -2, 84, -79, 9, 70, -51, 15, -7, 43, -73, -10, 83, -5, -63};
    private static int seed = 172;

    // Rebuilds an obfuscated string from the deltas stored in encodedTable.
    private static String decodeString(int startBase, int offset, int lengthBase) {
        int length = 39 - 4 * lengthBase;
        int current = 84 - 2 * startBase;
        int index = offset + 4;
        byte[] bytes = new byte[length];
        int count = 0;
        while (true) {
            index++;
            bytes[count++] = (byte) current;
            if (count == length) {
                return new String(bytes, 0);
            }
            // Each next byte is the previous byte minus the next table entry. Reading starts at
            // offset + 5 because index is raised before each read.
            current -= encodedTable[index];
        }
    }
}
