/*
 * BroadcastReceiver created by WifiStateNotifier that routes two actions, comparing each against a
 * string from e2s. The first action is wrapped in a WifiStateDispatchTask and submitted to the
 * notifier's executor, so onReceive returns quickly. The second action goes straight to the
 * statistics manager on the receiving thread. Any other action is ignored.
 */
package com.norsavia.internal2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class WifiStateReceiver extends BroadcastReceiver {
    final WifiStateNotifier manager;

    WifiStateReceiver(WifiStateNotifier manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // equals is called on the e2s constant, so a null action fails both tests instead of
        // throwing.
        if (e2s(encodedActions[47], encodedActions[21], encodedActions[56]).intern().equals(action)) {
            WifiStateDispatchTask task =
                    new WifiStateDispatchTask(this, context, intent);
            manager.executor.submit(task);
        } else {
            byte b = encodedActions[21];
            // All three arguments come from encodedActions[21], with the offset also OR'ed with
            // 0x1b.
            if (e2s(b, b, b | 0x1b).intern().equals(action)) {
                manager.statisticsManager.handleStateIntent(intent);
            }
        }
    }

    private static int decoderSeed = 244;

    private static final byte[] encodedActions = new byte[]{125, 112, 25, -103, 12, -11, 13, -4, -7,
            -6, -55, 63, -10, 14, -71, 72, -15, -4, 2, -60, 36, 0, -20, 18, -16, 25, -29, 4, -8, 12,
            -8, -3, 12, -11, 13, -4, -7, -6, -55, 58, 4, 5, -16, 8, 5, -71, 50, 1, 16, -12, 5, -2,
            -65, 19, -2, 18, -1, -16, 12, 6, 5, -29, 4, -8, 12, -8, -3, -2};

    // Decodes a string stored in encodedActions.
    private static String e2s(int lenSeed, int seed, int offset) {
        // Builds 37-8*lenSeed bytes. The first is 97-3*seed, and each next byte is the previous
        // one plus an encodedActions entry plus 1, with entries read from index offset+5 onward.
        int count = 37 - 8 * lenSeed;
        offset += 4;
        byte[] data = encodedActions;
        int cur = 97 - 3 * seed;
        int pos = 0;
        byte[] res = new byte[count];
        int prev = 0;
        int step = 0;
        boolean emit;
        if (data == null) {
            prev = offset;
            step = count;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                res[pos++] = (byte) cur;
                offset++;
                if (pos == count) {
                    return new String(res, 0);
                }
                prev = cur;
                step = data[offset];
                emit = false;
                continue;
            }
            cur = prev + step + 1;
            emit = true;
        }
    }
}
