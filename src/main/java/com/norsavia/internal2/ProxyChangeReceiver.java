package com.norsavia.internal2;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.os.Build;
import android.text.TextUtils;

/**
 * Passes the current proxy host and port to NetworkMonitor.updateState when the matching broadcast
 * arrives.
 */
class ProxyChangeReceiver extends BroadcastReceiver {
    final NetworkMonitor proxyManager;
    private String proxyHost;
    private String proxyPort;

    ProxyChangeReceiver(NetworkMonitor manager) {
        proxyManager = manager;
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context,
                          Intent intent) {
        // Broadcasts with any other action are ignored.
        if (decodeString(encodedData[10], encodedData[10] | 0x18, encodedData[62]).intern().equals(intent.getAction())) {
            // From API 14 the proxy is read from JVM system properties; older releases use the
            // android.net.Proxy getters.
            if (Build.VERSION.SDK_INT >= 14) {
                proxyHost = System.getProperty(proxyHostProperty());
                proxyPort = System.getProperty(proxyPortProperty());
                // A null or empty port becomes 0; text that is not a number makes parseInt throw
                // out of onReceive.
                if (!TextUtils.isEmpty(proxyPort)) {
                    proxyManager.updateState(proxyHost, Integer.parseInt(proxyPort));
                } else {
                    proxyManager.updateState(proxyHost, 0);
                }
            } else {
                proxyHost = Proxy.getHost(context);
                int proxyPort = Proxy.getPort(context);
                proxyManager.updateState(proxyHost, proxyPort);
            }
        }
    }

    /** Name of the system property that holds the proxy host. */
    static String proxyHostProperty() {
        return decodeString(encodedData[62], encodedData[62] | 0xc, encodedData[10]).intern();
    }

    /** Name of the system property that holds the proxy port. */
    static String proxyPortProperty() {
        return decodeString(encodedData[62], encodedData[49], encodedData[10]).intern();
    }

    private static int seed = 234;
    private static final byte[] encodedData = {9,48,37,-44,-14,-2,2,64,-68,-4,1,-11,-3,39,-33,-5,-4,-14,-2,2,64,-68,-4,1,-11,-3,47,-41,-6,-3,-15,8,-16,1,4,3,52,-61,-7,-8,13,-11,-8,68,-53,-4,-19,9,-8,-1,62,-36,-4,1,-11,-3,-8,26,-7,5,-15,5,0};

    // Decodes a string from the delta-encoded bytes of encodedData
    private static String decodeString(int valueSeed, int offset, int lengthSeed) {
        // The length must be at least 1, otherwise creating the array or writing the first byte
        // throws.
        int length = 34 - 20 * lengthSeed;
        int value = 104 - 7 * valueSeed;
        byte[] data = ProxyChangeReceiver.encodedData;
        int index = 0;
        int position = offset + 4;
        byte[] result = new byte[length];
        int previous = 0;
        int delta = 0;
        boolean write;
        if (data == null) {
            previous = length;
            delta = position;
            write = false;
        } else {
            write = true;
        }
        while (true) {
            if (write) {
                result[index] = (byte) value;
                index++;
                position++;
                if (index == length) {
                    // The zero high byte turns each byte into a char from 0 to 255.
                    return new String(result, 0);
                }
                previous = value;
                delta = data[position];
                write = false;
                continue;
            }
            // Each later byte is the previous byte minus the next data byte minus 2; with previous
            // 100 and data byte 3 the next byte is 95.
            value = previous - delta - 2;
            write = true;
        }
    }
}
