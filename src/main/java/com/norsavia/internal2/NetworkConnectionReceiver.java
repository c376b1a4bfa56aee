/*
 * Listens for a single broadcast action. When the NetworkInfo extra in that broadcast reports
 * CONNECTED, it unregisters itself through its owner and has the owner reapply the stored
 * per-network proxies. WifiProxyManager registers it from restore when Wi-Fi is off and the caller
 * did not ask for Wi-Fi to be switched on.
 */
package com.norsavia.internal2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

class NetworkConnectionReceiver extends BroadcastReceiver {

    private static final byte[] encodedBytes = {45, 58, 112, 89, 12, -11, 13, -4, -7, -6, -55, 63, -10, 14, -71, 72, -15, -4, 2, -60, 36, 0, -20, 18, -16, 25, -29, 4, -8, 12, -8, -3, -10, 14, 2, -9, 2, -8, -35, 36, -9, 8};
    private static int seed = 160;
    final WifiProxyManager owner;

    NetworkConnectionReceiver(WifiProxyManager owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (decodeString(encodedBytes[21], encodedBytes[21], encodedBytes[21]).intern().equals(intent.getAction())) {
            int i = encodedBytes[18] - 1;
            if (NetworkInfo.State.CONNECTED.equals(((NetworkInfo) intent.getParcelableExtra(decodeString(i, i, i).intern())).getState())) {
                // Unregistering first makes this a one-shot listener. The owner also nulls its
                // reference, so a later restore can register a fresh receiver.
                owner.unregisterNetworkReceiver();
                owner.reapplyProxyToWifi();
            }
        }
    }

    // Decodes an obfuscated string from the byte table.
    private static String decodeString(int first, int second, int third) {
        byte[] data = encodedBytes;
        // The output length and the starting position in the table both come from the arguments.
        // Each following character is the previous value plus the next table byte plus one.
        byte[] bytes = new byte[29 - first * 18];
        int index = 0;
        int byteIndex = third * 28 + 4;
        int value = second * 13 + 97;
        while (true) {
            bytes[index] = (byte) value;
            if (++index == bytes.length) {
                return new String(bytes, 0);
            }
            value += data[byteIndex++] + 1;
        }
    }
}
