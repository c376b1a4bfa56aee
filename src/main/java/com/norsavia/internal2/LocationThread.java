package com.norsavia.internal2;

import android.os.Looper;
import android.os.PowerManager;

class LocationThread extends Thread {

    private final static byte[] lookupBytes = {76, 63, -62, 79, 3, -3, 35, -3, -34, 4, 4, -12, -31, 29, -18, 2, -15, 9, -3, -14, -3, -13};
    private final static int mask = 138;

    final GpsLocationProvider owner;
    private final int flags;
    private final int minTime;
    private final int minDistance;

    /**
     * Set when at least one requestLocationUpdates call succeeds; it decides whether the loop runs
     * at all.
     */
    private volatile boolean gotUpdates;

    LocationThread(GpsLocationProvider provider, int providerFlags, int updateInterval, int updateDistance) {
        super();
        owner = provider;
        flags = providerFlags;
        minTime = updateInterval;
        minDistance = updateDistance;
    }

    @Override //Thread
    public void run() {
        PowerManager.WakeLock wakeLock = DeviceIdUtils.acquireWakeLock(owner.
                context, decodeText(0, 0 + 1, lookupBytes[15]).intern());
        try {
            // The Looper must exist first, because requestLocationUpdates without an explicit
            // Looper delivers callbacks on the calling thread's Looper and fails if there is none.
            Looper.prepare();
            // Published before any request so that stopUpdates can find and quit this Looper.
            owner.looper = Looper.myLooper();

            try {
                // Bit 1 selects the first source and also attaches a GpsStatusForwarder, which
                // stopUpdates later removes.
                if ((flags & 1) != 0) {
                    owner.locationManager.requestLocationUpdates(
                            decodeText(32, -1, -1 + 1).intern(),
                            minTime, minDistance, owner.listener);
                    owner.gpsListener = new GpsStatusForwarder(owner);
                    owner.locationManager.addGpsStatusListener(owner.gpsListener);
                    gotUpdates = true;
                }
            } catch (IllegalArgumentException e) {
                // An unavailable source throws IllegalArgumentException, which is only printed, so
                // the other source is still tried.
                e.printStackTrace();
            }
            try {
                if ((flags & 2) != 0) {
                    owner.locationManager.requestLocationUpdates(
                            decodeText(39, 11, 0x0b & 5).intern(),
                            minTime, minDistance, owner.listener);
                    gotUpdates = true;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // With no source registered, the loop and onReady are skipped.
            if (gotUpdates) {
                owner.callback.onReady();
                // Blocks here until stopUpdates quits the Looper.
                Looper.loop();
            }
            if (!owner.callback.isStopped()) {
                owner.waitForCompletion();
            }
        } finally {
            DeviceIdUtils.releaseWakeLock(wakeLock);
        }
    }

    // Decodes a string from lookupBytes
    private static String decodeText(int value, int index, int lengthFactor) {
        // The output is 4 * lengthFactor + 3 bytes long and the first byte is value + 71. The
        // index starts at index + 4 and advances before each table read.
        int length = 4 * lengthFactor;
        length += 3;
        byte[] source = lookupBytes;
        int position = 0;
        index += 4;
        value += 71;
        byte[] result = new byte[length];
        int previous = 0;
        int delta = 0;
        int ready;
        if (source == null) {
            previous = index;
            delta = value;
            ready = 0;
        } else {
            ready = 1;
        }
        while (true) {
            if (ready != 0) {
                index++;
                result[position] = (byte) value;
                if (++position == length) {
                    return new String(result, 0);
                }
                previous = value;
                delta = source[index];
                ready = 0;
                continue;
            }
            // The next byte is the previous byte plus the table entry plus 6.
            value = previous + delta + 6;
            ready = 1;
        }
    }
}
