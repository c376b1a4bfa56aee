/*
 * Tracks device connectivity as one of three NetworkState values and pushes each change to native
 * code and Java listeners. The constructor reads the current state, reports its ordinal through
 * notifyKsn with the ServiceLocator handle, and registers a NetworkStateReceiver for a broadcast
 * action produced by decodeString. updateState is the single path that changes the state, informs
 * native code and calls the listeners. create picks a subclass by API level, and finalize
 * unregisters the receiver.
 */
package com.norsavia.impl;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.norsavia.internal2.NetworkStateListener;
import com.norsavia.internal2.NetworkStateReceiver;
import com.norsavia.internal2.PowerSaveNetworkStateNotifier;
import com.norsavia.internal2.ScreenStateMonitor;
import com.evvania.ksn.locator.ServiceLocator;

import java.util.HashSet;
import java.util.Set;

public class NetworkStateNotifier {

    private static final String className = NetworkStateNotifier.class.getSimpleName();

    private final NetworkStateReceiver receiver;
    public final Context context;

    private NetworkState state;

    /**
     * A HashSet, so adding a listener twice has no effect and the order of callbacks is
     * unspecified. Access is unsynchronized.
     */
    private final Set<NetworkStateListener> listeners = new HashSet<>();

    /**
     * Returns Disconnected when there is no active network or it is not connected. WIFI and
     * ETHERNET both map to ConnectedWIFI, and any other connected type becomes ConnectedMobile.
     */
    public static NetworkState getNetworkState(Context context) {
        NetworkState result = NetworkState.Disconnected;
        int off=-(stringTable[8]);
        ConnectivityManager connectivityManager =
            (ConnectivityManager) context.getSystemService(decodeString(off, off, off).intern());
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_ETHERNET:
                    result = NetworkState.ConnectedWIFI;
                    break;
                default:
                    result = NetworkState.ConnectedMobile;
                    break;
            }
        }
        return result;
    }

    public static NetworkStateNotifier create(Context context) {
        // API 23 and up uses ScreenStateMonitor, 21 to 22 uses PowerSaveNetworkStateNotifier, and
        // older releases use this base class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new ScreenStateMonitor(context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new PowerSaveNetworkStateNotifier(context);
        } else {
            return new NetworkStateNotifier(context);
        }
    }

    public NetworkStateNotifier(Context context) {
        // The application context keeps the receiver registration independent of any activity's
        // lifetime.
        this.context = context.getApplicationContext();
        this.state = getNetworkState(this.context);
        // Native code gets the initial state before any broadcast arrives.
        notifyKsn(ServiceLocator.getInstance().getHandle(), state.getNativeIndex());

        int off=stringTable[18];
        IntentFilter intentFilter = new IntentFilter(decodeString(off, off, off).intern());

        this.receiver = new NetworkStateReceiver(this, null);
        this.context.registerReceiver(this.receiver, intentFilter);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            this.context.unregisterReceiver(this.receiver);
        } finally {
            super.finalize();
        }
    }

    public void setState(NetworkState state) {
        updateState(state, false);
    }

    /**
     * With mustBeNotified false, an unchanged state is dropped. For example,
     * setState(ConnectedWIFI) while already ConnectedWIFI does nothing, but
     * updateState(ConnectedWIFI, true) reports it to native code and every listener again.
     */
    public void updateState(NetworkState state, boolean mustBeNotified) {
        if (!mustBeNotified && this.state == state) return;
        this.state = state;
        notifyKsn(ServiceLocator.getInstance().getHandle(), this.state.getNativeIndex());

        for (NetworkStateListener listener : listeners) {
            listener.onNetworkStateChanged(this.state);
        }
    }

    public void addListener(NetworkStateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(NetworkStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Receives the locator handle and the state's ordinal.
     */
    private native void notifyKsn(int locator, int nativeIndex);

    /**
     * The network state, as the native side knows it by its index.
     */
    public enum NetworkState {
        /**
         * getNativeIndex returns the ordinal (Disconnected 0, ConnectedWIFI 1, ConnectedMobile 2),
         * so reordering these constants changes what native code receives.
         */
        Disconnected, ConnectedWIFI, ConnectedMobile;

        public int getNativeIndex() {
            return ordinal();
        }
    }

    private static final byte[] stringTable = new byte[] {
            (byte)0x31, (byte)0x18, (byte)0xCA, (byte)0xD8, (byte)0xF1, (byte)0xFE, (byte)0xFD, (byte)0x06,
            (byte)0xFF, (byte)0xEC, (byte)0x08, (byte)0xF0, (byte)0x0A, (byte)0xF2, (byte)0xF8, (byte)0xF0,
            (byte)0x07, (byte)0xEF, (byte)0x00, (byte)0x03, (byte)0x02, (byte)0x33, (byte)0xBD, (byte)0x06,
            (byte)0xEE, (byte)0x43, (byte)0xC8, (byte)0xF1, (byte)0xFE, (byte)0xFD, (byte)0x3D, (byte)0xE8,
            (byte)0xF1, (byte)0xFE, (byte)0xFD, (byte)0x06, (byte)0xFF, (byte)0xEC, (byte)0x08, (byte)0xF0,
            (byte)0x0A, (byte)0xF2, (byte)0xF8, (byte)0xF7, (byte)0x19, (byte)0xF8, (byte)0x04, (byte)0xF0,
            (byte)0x04, (byte)0xFF
    };
    private static int decodeKey = 0x96;

    /**
     * Decodes an obfuscated string from {@link #stringTable}.
     */
    private static String decodeString(int index, int value, int length) {
        int size = 36 - 24 * length;
        int pos = 0;
        int tableIndex = 14 - 11 * index;
        int current = 2 * value;
        current += 97;
        byte[] data = stringTable;
        byte[] string = new byte[size];
        int previous = 0;
        int delta = 0;
        int emit;
        if (data == null) {
            previous = current;
            delta = size;
            emit = 0;
        } else {
            emit = 1;
        }
        while (true) {
            if (emit != 0) {
                string[pos++] = (byte) current;
                tableIndex++;
                if (pos == size) {
                    return new String(string, 0);
                }
                previous = current;
                delta = data[tableIndex];
                emit = 0;
                continue;
            }
            current = previous + -delta - 3;
            emit = 1;
        }
    }
}
