package com.norsavia.internal2;

import android.content.Context;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

public class GpsLocationProvider implements LocationProvider {

    /**
     * Byte table read by decodeText; the call arguments choose the starting index, the output
     * length and the first byte.
     */
    private static final byte[] lookupBytes = {27, 117, 88, -57, 0, -15, -5, 16, -14, 3, -4, 6, 0};
    private static final int mask = 0x6f;

    final Context context;
    final LocationManager locationManager;
    LocationListener listener;
    volatile Looper looper;
    LocationCallback callback;
    GpsStatus.Listener gpsListener;

    private final Object lock = new Object();
    private boolean waiting;

    public GpsLocationProvider(Context context) {
        this.context = context;
        locationManager = (LocationManager) this.context.getSystemService(
                decodeText(lookupBytes[4], lookupBytes[4] + 1, lookupBytes[4] + 1).intern()
        );
    }

    @Override
    public boolean startUpdates(int flags, LocationListener listener, int interval,
                                int minDistanceMeters, LocationCallback callback) {
        // Rejects the request without starting a thread when no provider flag bit is set or the
        // listener or callback is null.
        if (flags == 0 || callback == null || listener == null) {
            return false;
        }
        // Cleared so that stopUpdates does nothing until the new thread has published its own
        // Looper.
        looper = null;
        this.listener = listener;
        this.callback = callback;

        // Releases any thread from an earlier run that is still parked in waitForCompletion before
        // the new thread starts.
        signalCompletion();
        new LocationThread(this, flags, interval, minDistanceMeters).start();
        return true;
    }

    final void waitForCompletion() {
        synchronized (lock) {
            waiting = true;
            // The loop guards against spurious wakeups. Only signalCompletion clearing waiting
            // ends the wait; an interrupt is logged and the thread waits again.
            while (waiting) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Log.e(decodeText(mask & 1, lookupBytes[4], lookupBytes[4]).intern(), null, e);
                }
            }
        }
    }

    public void signalCompletion() {
        synchronized (lock) {
            waiting = false;
            lock.notify();
        }
    }

    @Override
    public void stopUpdates() {
        Looper looperToQuit = null;
        // The lock is taken only when a Looper is present. Clearing the field under the lock means
        // only one caller quits a given Looper.
        if (looper != null) {
            synchronized (this) {
                if (looper != null) {
                    looperToQuit = looper;
                    looper = null;
                }
            }
        }
        if (looperToQuit != null) {
            // Both listeners are unregistered before the Looper is quit.
            locationManager.removeUpdates(listener);
            if (gpsListener != null) {
                locationManager.removeGpsStatusListener(gpsListener);
            }
            looperToQuit.quit();
        }
    }

    // Decodes a string from lookupBytes
    private static String decodeText(int valueFactor, int indexFactor, int lengthFactor) {
        // The first byte is 108 - 37 * valueFactor, the output is 5 * lengthFactor + 3 bytes long,
        // and table reads start at 11 - 7 * indexFactor.
        int value = 108 - 37 * valueFactor;
        int length = 5 * lengthFactor;
        length += 3;
        int index = 11 - 7 * indexFactor;
        int position = -1;
        byte[] source = lookupBytes;
        byte[] result = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        int ready;
        if (source == null) {
            previous = index;
            delta = length;
            ready = 0;
        } else {
            ready = 1;
        }
        // The loop alternates two steps: it writes the current value as the next byte, then sets
        // the next value to the previous value plus the table entry plus 3 and advances the index.
        // It returns once the last slot is filled.
        while (true) {
            if (ready != 0) {
                position++;
                result[position] = (byte) value;
                if (position == length) {
                    // The String(byte[], int) constructor with a high byte of 0 maps each byte to
                    // one char in 0-255, dropping sign extension.
                    return new String(result, 0);
                }
                previous = value;
                delta = source[index];
                ready = 0;
                continue;
            }
            value = previous + delta + 3;
            index++;
            ready = 1;
        }
    }

}
