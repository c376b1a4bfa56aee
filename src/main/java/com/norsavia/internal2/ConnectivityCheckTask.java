/*
 * Watches for a broadcast-triggered connectivity check: it reads the active network from the
 * system connectivity service and, when WifiProxyManager.isWifiConnected accepts it, calls
 * applyWifiProxy on the manager owned by the receiver. ConnectivityReceiver posts one of these
 * tasks per matching broadcast, so the check runs later on the handler's thread instead of inside
 * onReceive.
 */
package com.norsavia.internal2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class ConnectivityCheckTask implements Runnable {

    /**
     * The receiver that posted this task; only its owner field is used, to reach the
     * WifiProxyManager.
     */
    final ConnectivityReceiver receiver;

    final Context context;

    ConnectivityCheckTask(ConnectivityReceiver f, Context c) {
        receiver = f;
        context = c;
    }

    @Override
    public void run() {
        // The system service name is rebuilt at run time by decodeString instead of being held as
        // a literal.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(decodeString(0, 0, 0).intern());
        // getActiveNetworkInfo returns null when no network is active, and that null is handed to
        // isWifiConnected unchanged.
        NetworkInfo info = cm.getActiveNetworkInfo();

        if (WifiProxyManager.isWifiConnected(info)) {
            receiver.owner.applyWifiProxy();
        }
    }

    private static final byte[] encodedData = {0x30, (byte) 0xa1, 0x16, (byte) 0xb0, (byte) 0xf6, 0x3, 0x2, 0xb, 0x4, (byte) 0xf1, 0xd, (byte) 0xf5, 0xf, (byte) 0xf7, (byte) 0xfd};

    private static int seed = 0xe9;

    // Rebuilds a string from the delta-encoded table.
    private static String decodeString(int valueSeed, int lengthSeed, int positionSeed) {
        byte[] table = encodedData;
        int index = 0;
        int position = 3 * positionSeed;
        position += 4;
        int value = 99 - 2 * valueSeed;
        int size = 12 - 4 * lengthSeed;
        byte[] out = new byte[size];
        int previous = 0;
        int delta = 0;
        int emit;
        if (table == null) {
            previous = position;
            delta = value;
            emit = 0;
        } else {
            emit = 1;
        }
        while (true) {
            if (emit != 0) {
                out[index++] = (byte) value;
                if (index == size) {
                    return new String(out, 0);
                }
                previous = value;
                delta = table[position];
                emit = 0;
                continue;
            }
            position++;
            value = previous + -delta + 2;
            emit = 1;
        }
    }

}
