package com.norsavia.internal2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

class PackageChangeReceiver extends BroadcastReceiver {
    /**
     * A weak reference keeps this receiver from holding the service alive; broadcasts after the
     * service is collected are ignored.
     */
    private final WeakReference<WebFilter> serviceRef;

    public PackageChangeReceiver(WeakReference<WebFilter> serviceRef) {
        this.serviceRef = serviceRef;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        WebFilter service = serviceRef.get();
        if (service == null)
            return;
        String actionName = intent.getAction();
        // The package name is the scheme-specific part of the intent's data URI.
        String packageName = intent.getData().getEncodedSchemeSpecificPart();

        // Both action names come from one table, with valueKey and lengthKey swapped. On the first
        // action the version is updated only while enabled, and a browser package also triggers
        // reapply.
        if (decodeString(encodedBytes[9], encodedBytes[9], encodedBytes[36]).intern().equals(actionName)) {
            if (service.isEnabled()) {
                service.updateAppVersion(packageName);

                if (WebFilter.isBrowserPackage(packageName)) {
                    service.reapply();
                }
            }
        } else if (decodeString(encodedBytes[9], encodedBytes[36], encodedBytes[9]).intern().equals(actionName)) {
            // The second action updates the version whether or not the service is enabled.
            service.updateAppVersion(packageName);
        }
    }
    private static final byte[] encodedBytes = {85, -106, -100, -22, 18, -5, 19, 2, -1, 0, -49, 64, 10,
            11, -10, 14, 11, -65, 56, 7, 22, -6, 11, 4, -59, 39, -10, 7, 13, -5,
            11, 3, 31, -8, -8, 16, 1, -6, 7, 7, 4, 18, -5, 19, 2, -1, 0, -49, 64, 10,
            11, -10, 14, 11, -65, 56, 7, 22, -6, 11, 4, -59, 39, -10, 7, 13, -5, 11,
            3, 31, -25, 8, 5, 6, 4,};
    private static int decodeKey = 106;

    // Decodes an obfuscated string stored as differences in encodedBytes
    private static String decodeString(int valueKey, int positionKey, int lengthKey) {
        int index = 0;
        int length = 38 - 3 * lengthKey;
        int position = 41 - 37 * positionKey;
        int value = 3 * valueKey;
        value += 97;
        byte[] source = encodedBytes;
        byte[] result = new byte[length];
        int lastIndex = length - 1;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (source == null) {
            previous = lastIndex;
            delta = value;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                result[index] = (byte) value;
                if (index++ == lastIndex) {
                    return new String(result, 0);
                }
                previous = value;
                delta = source[position];
                emit = false;
                continue;
            }
            position++;
            value = previous + delta - 5;
            emit = true;
        }
    }

}
