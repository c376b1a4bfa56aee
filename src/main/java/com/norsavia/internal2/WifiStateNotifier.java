/*
 * Process-wide singleton that tracks Wi-Fi connectivity and pushes state changes to weakly held
 * WifiStateChangedListener objects. Creating it registers a WifiStateReceiver for two broadcast
 * actions. That receiver hands matching intents to a single-thread executor, whose task calls
 * handleIntent to read NetworkInfo and WifiInfo and notify every live listener. notifyCurrentState
 * gives a newly added listener an immediate snapshot by asking ConnectivityManager and WifiManager
 * directly. Only the application context is kept, weakly, and registration, unregistration and
 * notifyCurrentState do nothing once it has been collected.
 */
package com.norsavia.internal2;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.norsavia.wifi.WifiStateChangedListener;
import com.norsavia.wifi.impl.WifiStatisticsManager;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WifiStateNotifier {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile WifiStateNotifier instance;

    private final BroadcastReceiver receiver = new WifiStateReceiver(this);
    private final WeakReference<Context> contextRef;
    private final Map<String, WeakReference<WifiStateChangedListener>> listeners;
    /**
     * A single thread means intents are handled one at a time, in the order they were submitted.
     */
    final ExecutorService executor;
    final WifiStatisticsManager statisticsManager;

    private WifiStateNotifier(Context context) {
        // Only the application context is held, so an Activity passed in is not retained.
        contextRef = new WeakReference<Context>(context.getApplicationContext());
        executor = Executors.newSingleThreadExecutor();
        listeners = new ConcurrentHashMap<String, WeakReference<WifiStateChangedListener>>();
        statisticsManager = new WifiStatisticsManager(context);

        registerWifiReceiver();
    }

    /**
     * Only the first caller's context builds the instance, and contexts from later calls are
     * ignored.
     */
    public static WifiStateNotifier getInstance(Context context) {
        WifiStateNotifier o = instance;
        if (o == null) {
            synchronized (WifiStateNotifier.class) {
                o = instance;
                if (o == null) {
                    instance = o = new WifiStateNotifier(context);
                }
            }
        }

        return o;
    }

    void addListener(WifiStateChangedListener listener) {
        // Keys join the class name and hashCode, so two distinct listeners of the same class with
        // equal hashes share one entry and the second is not added.
        String key = keyOf(listener);

        if (!listeners.containsKey(key)) {
            // listeners are held weakly
            listeners.put(key, new WeakReference<WifiStateChangedListener>(listener));
            // A new listener is told the current state at once, on the caller's thread. A repeated
            // add does not notify again.
            notifyCurrentState(listener);
        }
    }

    void removeListener(WifiStateChangedListener listener) {
        String key = keyOf(listener);
        // Clearing the removed reference also stops a handleIntent pass that already holds it from
        // calling this listener.
        WeakReference<WifiStateChangedListener> ref = listeners.remove(key);
        if (ref != null) {
            ref.clear();
            ref = null;
        }
    }

    Context getContext() {
        return contextRef.get();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            unregisterWifiReceiver();
            executor.shutdown();
        } finally {
            super.finalize();
        }
    }

    private String keyOf(WifiStateChangedListener listener) {
        // The pattern comes from e2s and is applied with Locale.US, so the output does not depend
        // on the device locale.
        return String.format(
                Locale.US, e2s(-encodedActions[30], 82, 89),
                listener.getClass().getName(), listener.hashCode());
    }

    private void registerWifiReceiver() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(e2s(encodedActions[43], encodedActions[29], 85));
        filter.addAction(e2s(encodedActions[31] - 1, encodedActions[29], 39));
        // Registration happens once, at construction, and with no handler given the broadcasts are
        // delivered on the main thread.
        context.registerReceiver(receiver, filter);
    }

    private void unregisterWifiReceiver() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        context.unregisterReceiver(receiver);
    }

    void notifyCurrentState(WifiStateChangedListener listener) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        int base = decoderSeed - 2;
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(e2s(base, base - 5, 50));
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(
                ConnectivityManager.TYPE_WIFI);
        WifiInfo wifiInfo = null;
        // WifiInfo stays null unless the Wi-Fi network is connected and WifiManager is available.
        if (networkInfo.isConnected()) {
            WifiManager wifiManager =
                    (WifiManager) context.getSystemService(e2s(encodedActions[24],
                            encodedActions[31] - 1, encodedActions[81]));
            if (wifiManager != null) {
                wifiInfo = wifiManager.getConnectionInfo();
            }
        }
        // The listener is called synchronously on the caller's thread, not on the executor.
        listener.onWifiStateChanged(networkInfo.getState(), wifiInfo);
    }

    @SuppressLint("InlinedApi")
    final void handleIntent(Context context, Intent intent) {
        NetworkInfo networkInfo = intent.getParcelableExtra(
                e2s(decoderSeed - 1, encodedActions[8], encodedActions[31] - 1));
        NetworkInfo.State state = networkInfo.getState();
        WifiInfo wifiInfo = null;
        // Only the CONNECTED state gets a WifiInfo, and every other state is passed with null.
        if (NetworkInfo.State.CONNECTED == state) {
            // Before Ice Cream Sandwich, WifiInfo is read from WifiManager. From that release on,
            // it is read from a second intent extra.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                WifiManager wifiManager = (WifiManager)
                        context.getSystemService(e2s(encodedActions[24],
                                encodedActions[31] - 1, encodedActions[81]));
                wifiInfo = wifiManager.getConnectionInfo();
            } else {
                int base = decoderSeed + 2;
                int seed = encodedActions[31] - 1;
                wifiInfo = intent.getParcelableExtra(e2s(base, seed, seed | 0x39));
            }
        }

        // Iterating the ConcurrentHashMap tolerates adds and removes during the loop. Collected
        // listeners are skipped in notifyListener, but their entries stay in the map until
        // removeListener.
        for (WeakReference<WifiStateChangedListener> ref : listeners.values()) {
            notifyListener(ref, state, wifiInfo);
        }
    }

    private void notifyListener(WeakReference<WifiStateChangedListener> listenerRef, NetworkInfo.State state, WifiInfo wifiInfo) {
        WifiStateChangedListener listener = listenerRef.get();
        if (listener != null) {
            listener.onWifiStateChanged(state, wifiInfo);
        }
    }

    private static int decoderSeed = 27;

    private static final byte[] encodedActions = new byte[]{35, -49, 46, -33, 74, -24, -62, 59, 9,
            -14, 10, -7, -10, -9, -58, 60, -13, 11, -74, 69, -18, -7, -1, -63, 33, -3, -23, 15,
            -19, 22, -32, 1, -11, 9, -11, -6, -18, -7, -1, -36, 33, -12, 5, 8, -5, -4, -13, -6, 13,
            -15, 9, -17, 7, 1, 9, -14, 10, -7, -10, -9, -58, 55, 1, 2, -19, 5, 2, -74, 47, -2, 13,
            -15, 2, -5, -68, 16, -5, 15, -4, -19, 9, 3, 2, -32, 1, -11, 9, -11, -6, -5, -18, -7, -1,
            -13, 11, -1, -12, -1, -11, -38, 33, -12, 5};

    // Decodes a string stored in encodedActions.
    private static String e2s(int len, int seed, int offset) {
        // Builds 37-len bytes. The first is 119-seed, and each next byte is the previous one plus
        // an encodedActions entry plus 4, with entries read from index 93-offset onward. The
        // result is interned before it is returned.
        int index = 93 - offset;
        int pos = 0;
        int last = 37 - len;
        byte[] data = encodedActions;
        int cur = 119 - seed;
        byte[] res = new byte[last];
        last--;
        int prev = 0;
        int step = 0;
        boolean emit;
        if (data == null) {
            prev = last;
            step = cur;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                res[pos] = (byte) cur;
                if (pos == last) {
                    return new String(res, 0).intern();
                }
                pos++;
                prev = cur;
                step = data[index];
                emit = false;
                continue;
            }
            index++;
            cur = prev + step + 4;
            emit = true;
        }
    }

}
