/*
 * Broadcast receiver owned by a BrowserMonitor. When a broadcast with the decoded action arrives,
 * it asks the owner to launch the browser, but only if the controller is enabled, no launch is
 * already recorded and the browser package is installed.
 */
package com.norsavia.internal2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BrowserActionReceiver extends BroadcastReceiver {
    final BrowserMonitor owner;
    private static final byte[] encodedTable = {72, -22, -18, -96, 18, -5, 19, 2, -1, 0, -49, 64, 10, 11, -10, 14,
            11, -65, 56, 7, 22, -6, 11, 4, -59, 35, 8, -7, 3, 16, -2, 31, -23, 10, -2, 18, -2, 3, 4};
    private static int seed = 232;

    BrowserActionReceiver(BrowserMonitor browserMonitor) {
        this.owner = browserMonitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        byte b = encodedTable[9];
        // equals is called on the decoded string, so an Intent with no action just fails the test.
        if (decodeString(b, b, b).intern().equals(action) && this.owner.controller.isEnabled() && !this.owner.browserLaunched && BrowserMonitor.isBrowserAvailable(this.owner.context)) {
            this.owner.launchBrowser();
        }
    }

    // Decodes a string from the delta-encoded table.
    private static String decodeString(int start, int size, int first) {
        // The output has 36-2*size characters; the first is 3*first+97, and each next one is the
        // previous plus a table byte minus 5, starting at index 4-3*start.
        int pos = 0;
        int value = 3 * first;
        value += 97;
        byte[] table = encodedTable;
        int length = 36 - 2 * size;
        int index = 4 - 3 * start;
        byte[] out = new byte[length];
        int last = length - 1;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (table == null) {
            previous = index;
            delta = value;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                out[pos] = (byte) value;
                if (pos == last) {
                    return new String(out, 0);
                }
                previous = value;
                pos++;
                delta = table[index];
                emit = false;
                continue;
            }
            index++;
            value = previous + delta - 5;
            emit = true;
        }
    }
}
