/*
 * Broadcast receiver for network changes. When an intent's action equals one built-in action
 * string, it reads the current network state from the notifier's context and pushes it into that
 * same notifier. Intents with any other action are ignored.
 */
package com.norsavia.internal2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norsavia.impl.NetworkStateNotifier;

public class NetworkStateReceiver extends BroadcastReceiver {
    private static final byte stringTable3[] = {35, -15, -101, 105, -16, 7, -17, 0, 3, 2, 51, -67, 6, -18, 67, -56, -15, -2, -3, 61, -24, -15, -2, -3, 6, -1, -20, 8, -16, 10, -14, -8, -9, 25, -8, 4, -16, 4, -1};
    private static int cipherKey22 = 8;

    final NetworkStateNotifier notifier;

    private NetworkStateReceiver(NetworkStateNotifier notifier) {
        this.notifier = notifier;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        byte seed = stringTable3[25];
        byte lengthKey = stringTable3[7];
        // The action string is rebuilt on each broadcast. Because equals is called on the rebuilt
        // string, a null action from the intent simply fails the check.
        if (decode(seed, lengthKey, lengthKey).intern().equals(action)) {
            notifier.setState(NetworkStateNotifier.getNetworkState(notifier.context));
        }
    }

    // Rebuilds an encoded string from the byte table.
    private static String decode(int offset, int seed, int lengthKey) {
        // Starts at 3 × seed + 97 and produces 2 × lengthKey + 36 bytes. Offset is advanced before
        // each byte is stored, so the first delta comes from table index offset + 5. Each later
        // byte is the previous one minus that delta minus 3.
        int value = 3 * seed;
        value += 97;
        byte[] table = stringTable3;
        offset += 4;
        int last = 2 * lengthKey;
        last += 36;
        int index = 0;
        byte[] result = new byte[last];
        last--;
        int previous = 0;
        int delta = 0;
        int emit;
        if (table == null) {
            previous = last;
            delta = value;
            emit = 0;
        } else {
            emit = 1;
        }
        while (true) {
            if (emit != 0) {
                offset++;
                result[index] = (byte) value;
                if (index == last) {
                    return new String(result, 0);
                }
                previous = value;
                index++;
                delta = table[offset];
                emit = 0;
                continue;
            }
            value = previous + -delta - 3;
            emit = 1;
        }
    }

    /**
     * Delegates to the private constructor; only the notifier is stored.
     */
    public NetworkStateReceiver(NetworkStateNotifier notifier, AccessMarker marker) {
        this(notifier);
    }
}
