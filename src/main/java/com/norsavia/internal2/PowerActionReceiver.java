package com.norsavia.internal2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards one broadcast action to the monitor. The action name is rebuilt from the table on every
 * receive.
 */
class PowerActionReceiver extends BroadcastReceiver {
    final PowerSaveNetworkStateNotifier monitor;
    private static final byte[] encodedData = {71, 75, -103, -43, -15, 8, -16, 1, 4, 3, 52, -67, -6, 67, -53, -4,
            -19, 9, -8, -1, 62, -36, -1, -10, 16, -15, -15, 10, 16, -23, 15, -28, 16, -4, 9, -3, -28, 26, -7, 5, -15, 5,
            0, -1};
    private static int keySeed = 87;

    PowerActionReceiver(PowerSaveNetworkStateNotifier monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // All three seeds are the same table byte. Through decodeString's scaling this gives value
        // 3s+97, length 4s+41 and start 3s+4.
        byte actionSeed = encodedData[42];
        String action = decodeString(actionSeed, actionSeed, actionSeed);
        // Using equals on the decoded name means a null intent action simply fails the match.
        if (action.intern().equals(intent.getAction())) {
            monitor.updatePowerSaveState();
        }
    }

    // Decodes a string from the encoded table; each byte is the previous one minus a table delta minus 2.
    private static String decodeString(int indexSeed, int valueSeed, int lengthSeed) {
        int value = 3 * valueSeed;
        value += 97;
        int length = 4 * lengthSeed;
        length += 41;
        int index = 3 * indexSeed;
        index += 4;
        byte[] bytes = encodedData;
        int position = 0;
        byte[] result = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        boolean write;
        if (bytes == null) {
            previous = index;
            delta = value;
            write = false;
        } else {
            write = true;
        }
        while (true) {
            if (write) {
                result[position] = (byte) value;
                if (position == length) {
                    return new String(result, 0);
                }
                previous = value;
                position++;
                delta = bytes[index];
                write = false;
                continue;
            }
            value = previous + -delta - 2;
            index++;
            write = true;
        }
    }
}
