/*
 * Waits for a usable network. register adds this receiver on the application context for two
 * broadcast actions, and onReceive acts on the first broadcast where the active network is
 * available, connected and of a listed type: it unregisters and passes that type to the listener.
 * The registered flag keeps register and unregister from acting twice, and finalize unregisters as
 * a fallback.
 */
package com.norsavia.shared;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norsavia.internal2.ConnectivityListener;

import java.lang.ref.WeakReference;

/**
 * Waits for an available network connection, then unregisters itself and notifies the listener.
 */
public class InternetConnectionReceiver extends BroadcastReceiver {

    /**
     * Held weakly so this receiver does not keep the listener reachable; once the listener is
     * collected, a connection still unregisters but nobody is called.
     */
    private final WeakReference<ConnectivityListener> listenerRef;
    private final Context appContext;
    private boolean registered = false;

    public InternetConnectionReceiver(Context appContext, ConnectivityListener connectivityListener) {
        // Storing the application context lets registration outlive the caller's component; a null
        // appContext argument throws NullPointerException here.
        this.appContext = appContext.getApplicationContext();
        this.listenerRef = new WeakReference<>(connectivityListener);

    }

    public void register() {
        if (!registered) {

            IntentFilter filters = new IntentFilter();
            filters.addAction(decodeString(keyBytes[37], keyBytes[37] | 0x2d, keyBytes[37]).intern());
            filters.addAction(decodeString(keyBytes[6], keyBytes[16], keyBytes[37]).intern());
            appContext.registerReceiver(this, filters);
            registered = true;
        }
    }

    public void unregister() {
        if (registered) {
            appContext.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(decodeString(24, keyBytes[37], keyBytes[6]).intern());
        // The state is read from ConnectivityManager, not from the intent, so every matching
        // broadcast only triggers a fresh check of the current active network.
        final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo == null) {
            return;
        }

        // A network that is present but still connecting is ignored, and the receiver stays
        // registered for the next broadcast.
        if (!networkInfo.isAvailable() || !networkInfo.isConnected()) {
            return;
        }

        // Types not listed fall through with no action, so the receiver keeps waiting.
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_WIMAX:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_ETHERNET:
            case 17:
                // Unregistering before the callback makes this one-shot and lets the listener call
                // register again, since registered is already false.
                unregister();
                final ConnectivityListener connectivityListener = listenerRef.get();

                if (connectivityListener != null) {
                    connectivityListener.onNetworkConnected(networkInfo.getType());
                }

                break;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            unregister();
        } finally {
            super.finalize();
        }
    }

    private static int magic = 137;
    private static final byte[] keyBytes = new byte[] { 81, -54, 87, 110, -11, 2, 1, 10, 3, -16, 12, -12, 14, -10, -4, -12, 11, -13, 4, 7, 6, 55, -63, 10, -14, 71, -72, 15, 4, -2, 60, -40, 15, 4, -2, -21, 13, 0, 20, -18, 16, -25, 29, -4, 8, -12, 8, 3, 2, -12, 11, -13, 4, 7, 6, 55, -63, 10, -14, 71, -52, -11, 2, 1, 65, -20, -11, 2, 1, 10, 3, -16, 12, -12, 14, -10, -4, -5, 29, -4, 8, -12, 8, 3 };

    // Decodes an obfuscated string from the encoded table.
    private static String decodeString(int lengthSeed, int indexSeed, int valueSeed) {
        // Returns 36 - lengthSeed bytes: the first is 2 * valueSeed + 97, and each next byte k is
        // byte k-1 minus keyBytes[indexSeed + 4 + k - 1] plus 1. For example, lengthSeed 30 gives
        // 6 bytes. Every caller interns the result.
        int length = 36 - lengthSeed;
        byte[] source = InternetConnectionReceiver.keyBytes;
        int index = indexSeed + 4;
        int value = 2 * valueSeed;
        value += 97;
        int position = 0;
        byte[] result = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        boolean store;
        if (source == null) {
            previous = length;
            delta = value;
            store = false;
        } else {
            store = true;
        }
        while(true) {
            if(store) {
                result[position] = ((byte)value);
                if(position++ == length) {
                    return new String(result, 0);
                }

                previous = value;
                delta = source[index];
                store = false;
                continue;
            }

            index++;
            value = previous - delta + 1;
            store = true;
        }
    }

}
