package com.norsavia.internal2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorrarex.components.accessibility.KasperskyAccessibility;

/**
 * Reapplies the accessibility service info only when the intent's action equals the decoded action
 * string. A null action never matches.
 */
public class AccessibilityReceiver extends BroadcastReceiver {
    final KasperskyAccessibility accessibility;

    public AccessibilityReceiver(KasperskyAccessibility accessibility) {
        this.accessibility = accessibility;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int key = AccessibilityReceiver.encodedTable[0] - 1;
        if (decode(key, key, key).intern().equals(intent.getAction())) {
            KasperskyAccessibility.applyServiceInfo(accessibility);
        }
    }

    private static final byte[] encodedTable = new byte[]{1, 124, 80, 99, -51, -17, -19, -31, -17, -7, -10, -24, -20, -14, -28, -22, 27, -37, -30, -4, -23, -15, -30, 51, -36, -19, -34, -6, -23, -16, -34, -5, -3, -30, -21, -4, -11, -19, -43, 5, -22, -9, -26, -33, 11, -22, -10, -30, -10, -15, -16};
    private static int magic = 192;

    // Rebuilds an obfuscated string from the table.
    private static String decode(int start, int lengthKey, int offset) {
        byte[] table = encodedTable;
        // Output length is 48 - 2 * lengthKey and the first byte is 4 * start + 65. Each later
        // byte is the previous one minus the table entry minus 17, starting at index 4 - 2 *
        // offset.
        byte[] bytes = new byte[48 - 2 * lengthKey];
        int last = bytes.length - 1;
        int index = 4 - 2 * offset;
        int value = 4 * start + 65;
        int pos = 0;
        while (true) {
            bytes[pos] = (byte) value;
            if (pos++ == last) {
                return new String(bytes, 0);
            }
            value = value - table[index] - 17;
            index++;
        }
    }
}
