package com.norsavia.internal2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives one action, logs the intent extras, then has the monitor recheck power-save state.
 */
class ActionLogReceiver extends BroadcastReceiver {
    final ScreenStateMonitor monitor;
    private static final byte[] encodedData = {110, 60, 52, -112, 2, 29, -18, 3, -1, -3, -12, 18, 62, 0, 10, -72, -4, -5, 16, -8, -5, 85, -66, -11, 2, -5, 20, -7, -4, -4, 84, -77, 0, 80, -68, -18, 5, 3, 18, -17, -12, 11, -13, 4, 7, 6, 55, -64, -3, 70, -50, -1, -16, 12, -5, 2, 65, -21, 0, -16, 14, 7, -1, -25, 23, 6, -7, 8, -25, 19, -1, 12, 0, -25, 29, -4, 8, -12, 8, 3, 2, 2, 29, -18, 3, -1, -3, -12, 18, 62, 0, 10, -72, -4, -5, 16, -8, -5, 85, -66, -11, 2, -5, 20, -7, -4, -4, 84, -74, 7, -19, 64, 27, -86, 15, -10, 13, 73, -85, 22, -10, -8, 17, 44, 27};
    private static int keySeed = 118;

    ActionLogReceiver(ScreenStateMonitor monitor) {
        super();
        this.monitor = monitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = decodeString(encodedData[56], encodedData[5], encodedData[117]);
        if (action.intern().equals(intent.getAction())) {
            if (intent.getExtras() != null) {
                // Writes one debug line per extra: a prefix, the key, a separator, then the
                // value's toString.
                for (String key : intent.getExtras().keySet()) {
                    String tag = PowerSaveNetworkStateNotifier.TAG;
                    StringBuilder builder = new StringBuilder()
                            .append(decodeString(encodedData[33] - 1, encodedData[26], 168 & keySeed).intern()).append(key);
                    byte separatorSeed = encodedData[13];
                    Log.d(tag, builder.append(decodeString(separatorSeed, separatorSeed, separatorSeed).intern())
                            .append(intent.getExtras().get(key).toString()).toString());
                }
            } else {
                Log.d(PowerSaveNetworkStateNotifier.TAG, decodeString(encodedData[33] - 1, encodedData[64] + 1, encodedData[0] - 1).intern());
            }

            // This runs whether or not extras were present, but only when the action matches.
            monitor.updatePowerSaveState();
        }

    }

    // Decodes a string from the encoded table; each byte is the previous one minus a table delta plus 1.
    private static String decodeString(int value, int length, int indexSeed) {
        int position = 0;
        int index = 113 - indexSeed;
        byte[] bytes = encodedData;
        value += 32;
        length += 13;
        byte[] result = new byte[length];
        int previous = 0;
        int delta = 0;
        boolean write;
        if (bytes == null) {
            previous = length;
            delta = value;
            write = false;
        } else {
            write = true;
        }
        while (true) {
            if (write) {
                result[position] = (byte) value;
                if (++position == length) {
                    return new String(result, 0);
                }
                previous = value;
                delta = bytes[index];
                write = false;
                continue;
            }
            index++;
            value = previous + -delta + 1;
            write = true;
        }
    }
}
