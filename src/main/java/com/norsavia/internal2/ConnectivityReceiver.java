/*
 * Listens for a connectivity broadcast whose action matches a string decoded at run time. It does
 * no network work inside onReceive. Instead it posts a ConnectivityCheckTask that carries this
 * receiver, and through it the owning WifiProxyManager, so the check runs once the receiver has
 * returned.
 */
package com.norsavia.internal2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * The manager whose applyWifiProxy the posted task calls.
     */
    final WifiProxyManager owner;

    ConnectivityReceiver(WifiProxyManager b) {
        owner = b;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The seed arguments are themselves read from the table before decoding. A Handler built
        // with no Looper binds to the calling thread's Looper, which for onReceive is the main
        // thread.
        if (intent.getAction().equals(decodeString(encodedData[7], -encodedData[25], encodedData[7]).intern())) {
            (new Handler()).post(new ConnectivityCheckTask(this, context));
        }
    }

    private static final byte[] encodedData = {0x24, 0x62, 0x46, (byte) 0xbc, 0x10, (byte) 0xf9, 0x11, 0x0, (byte) 0xfd, (byte) 0xfe, (byte) 0xcd, 0x43, (byte) 0xfa, 0x12, (byte) 0xbd, 0x38, 0xf, 0x2, 0x3, (byte) 0xc3, 0x18, 0xf, 0x2, 0x3, (byte) 0xfa, 0x1, 0x14, (byte) 0xf8, 0x10, (byte) 0xf6, 0xe, 0x8, 0x9, (byte) 0xe7, 0x8, (byte) 0xfc, 0x10, (byte) 0xfc, 0x1};

    private static int seed = 0x4c;

    // Rebuilds a string from the delta-encoded table.
    private static String decodeString(int valueSeed, int position, int lengthSeed) {
        int index = 0;
        int size = 36 - 4 * lengthSeed;
        byte[] table = encodedData;
        position += 4;
        int value = 97 - 4 * valueSeed;
        byte[] out = new byte[size];
        size--;
        int previous = 0;
        int delta = 0;
        int emit;
        if (table == null) {
            previous = value;
            delta = size;
            emit = 0;
        } else {
            emit = 1;
        }
        while (true) {
            if (emit != 0) {
                position++;
                out[index] = (byte) value;
                if (index == size) {
                    return new String(out, 0);
                }
                previous = value;
                index++;
                delta = table[position];
                emit = 0;
                continue;
            }
            value = previous + delta - 3;
            emit = 1;
        }
    }

}
