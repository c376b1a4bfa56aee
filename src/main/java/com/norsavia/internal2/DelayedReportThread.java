package com.norsavia.internal2;

import android.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * Waits 10 seconds, then sends firmware statistics, at most once per day.
 */
final class DelayedReportThread extends Thread {

    @Override // java.lang.Thread, java.lang.Runnable
    public void run() {
        try {
            // An interrupt only shortens the delay. The check and report still follow.
            Thread.sleep(10000L);
        } catch (InterruptedException unused) {
        }
        SettingsAccessor settingsAccessorImpl = ServiceStateHolder.getInstance();
        long longF = settingsAccessorImpl.getLongF();
        long longTickCount = System.currentTimeMillis() - settingsAccessorImpl.getLongI();
        String str = FirmwareReporter.TAG;
        Object[] objArr = new Object[1];
        objArr[0] = Long.valueOf(longTickCount);
        Log.i(str, String.format(decodeString(encodedTable[21] + 1, encodedTable[21], encodedTable[21] + 1).intern(), objArr));
        // Reports when longF is 0 or more than one day old. The time since getLongI must also
        // exceed getUsageCount.
        if (longF == 0 || System.currentTimeMillis() - longF > TimeUnit.DAYS.toMillis(1L)) {
            if (longTickCount > LicenseManager2.getInstance().getUsageCount() && FirmwareReporter.sendFirmwareStatistics()) {
                // The timestamp and reset are applied only after a successful send, so a failed
                // attempt is retried on the next run.
                settingsAccessorImpl.setLongE(System.currentTimeMillis());
                settingsAccessorImpl.reset();
            }
        }
    }

    private static final byte[] encodedTable = new byte[]{89, 42, -17, 119, -21, -4, 8, 69, -83, 10, -5, 11, -2, 69, -84, 12, 3, 69, -70, -3, -9, -1, -1, 84, -83, -1, 19, -17, -2, 84, -79, 9, 70, -51, 15, -7, 43, -73, -10, 83, -5, -63};
    private static int seed = 172;

    // Rebuilds an obfuscated string from the deltas stored in encodedTable.
    private static String decodeString(int startBase, int offset, int lengthBase) {
        // Yields 39 - 4 * lengthBase bytes. Each next byte subtracts the entry read from offset +
        // 5 onward.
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
            current -= encodedTable[index];
        }
    }
}
