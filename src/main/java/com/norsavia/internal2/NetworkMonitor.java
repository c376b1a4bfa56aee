package com.norsavia.internal2;

import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Tracks proxy host and port values. On Wi-Fi they come from the system or fallback proxy; on
 * mobile they come from a settings content provider row. Changes are reported to a
 * NetworkChangeListener.
 */
public final class NetworkMonitor {
    volatile String cursorValue;
    private NetworkChangeListener listener;
    private static final Uri settingsUri;
    NetworkInfo activeNetworkInfo;
    private volatile int cachedValue;
    ConnectivityManager connectivityManager;
    private ProxyChangeReceiver receiver;
    final Context context;
    private NetworkSettingsObserver observer;
    boolean hasPermission;
    volatile int cursorIntValue;
    private volatile String cachedName;
    private static final byte[] data = {48, 34, 9, -48, 13, -10, 14, -3, -6, -5, -54, 64, -9, 15, -70, 73, -14, -3, 3, -59, 37, 1, -19, 19, -15, 26, -28, 5, -7, 13, -7, -2, -1, 3, 2, 12, -1, 6, -15, 9, 6, -58, -11, 0, 69, -15, 7, -7, 11, -8, 7, -1, 11, -74, 52, -2, 17, 0, -9, -4, 13, 1, -68, 65, 2, -13, 1, -1, 13, -17, 15, -2, 1, 5, -9, 2, -2, 2, -2, 3, 2, -3, 9, 1, 12, -1, 0, -9, -2, 17, -11, 13, -13, 11, 5, 13, -10, 14, -3, -6, -5, -54, 59, 5, 6, -15, 9, 6, -70, 51, 2, 17, -11, 6, -1, -64, 34, 2, -3, 9, 1, 6, -28, 5, -7, 13, -7, -2, 13, -10, 14, -3, -6, -5, -54, 66, -11, 13, -5, -4, 10, 0, -10, 6, -1, -64, 41, -5, -9, 11, -15, 26, -30, 15, -2, 17, -12, -14, 15, 0, -11, 5, -7, 12};
    private static int keySeed = 152;

    static {
        // The settings URI is built once per class load and shared by the query and the content
        // observer.
        settingsUri = Uri.parse(decodeString(93, data[43], data[4]));
    }

    public static boolean isPlaceholder(String host) {
        // A null or empty host never counts as the placeholder.
        return !TextUtils.isEmpty(host) && decodeString(56, 29, 34 | 29).equals(host);
    }

    public NetworkMonitor(Context owner) {
        this.context = owner;
        // Without this permission, the settings cursor is never queried and no content observer is
        // registered.
        this.hasPermission = this.context.checkCallingOrSelfPermission(decodeString(data[43], data[21], data[13])) == PackageManager.PERMISSION_GRANTED;

        this.connectivityManager = (ConnectivityManager) owner.getSystemService(decodeString(44, data[25], data[4]));
        this.activeNetworkInfo = this.connectivityManager.getActiveNetworkInfo();
        refreshCachedValue();
        if (hasPermission) {
            readSettingsCursor(owner.getContentResolver());
        } else {
            // Only this branch sets the cursor fields to empty defaults. With permission but no
            // row, cursorValue stays as read, and may remain null.
            cursorValue = "";
            cursorIntValue = 0;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            unregisterReceivers();
        } finally {
            super.finalize();
        }
    }

    /**
     * Registers the broadcast receiver and the content observer. The observer is created only
     * once, while the receiver field is replaced on each call.
     */
    public void setListener(NetworkChangeListener listener) {
        this.listener = listener;
        registerReceivers();
        registerObserver();
    }

    /**
     * An empty host is forwarded as ("", 0) and the placeholder host is dropped. Other hosts are
     * forwarded only if the cursor values differ from the cached ones.
     */
    final void notifyListener(String host, int port) {
        if (this.listener != null) {
            if (TextUtils.isEmpty(host)) {
                this.listener.updateProxy("", 0);
            } else if (!isPlaceholder(host)) {
                if (!this.cursorValue.equals(this.cachedName) || this.cachedValue != this.cursorIntValue) {
                    this.listener.updateProxy(host, port);
                }
            }
        }
    }

    private void refreshCachedValue() {
        // The reset comes first, so a failed or missing proxy lookup leaves "" and 0 rather than
        // stale values.
        cachedName = "";
        cachedValue = 0;

        ProxyAddress proxy = null;
        try {
            proxy = NetworkInfoProvider.getSystemProxy(context);
        } catch (Exception e) {
            DebugLog2.ignoreException(e);
        }

        if (proxy == null) {
            proxy = NetworkInfoProvider.getFallbackProxy(context);
        }

        if (proxy != null) {
            cachedName = proxy.getHost();
            cachedValue = proxy.getPort();
        }
    }

    void readSettingsCursor(ContentResolver resolver) {
        Cursor cursor = resolver.query(NetworkMonitor.settingsUri, null, null, null, null);

        try {
            // Only the first row is read, and a null or empty cursor leaves the fields unchanged.
            if (cursor != null && cursor.moveToFirst()) {
                String intString = cursor.getString(cursor.getColumnIndex(decodeString(96, data[1], data[43])));
                this.cursorValue = cursor.getString(cursor.getColumnIndex(decodeString(data[0], data[1] - 1, data[43])));
                if (!TextUtils.isEmpty(intString)) {
                    // A non-numeric string throws NumberFormatException, but the finally block
                    // still closes the cursor.
                    this.cursorIntValue = Integer.parseInt(intString);
                } else {
                    this.cursorIntValue = 0;
                }
            }
        } finally {
            StreamUtils.closeQuietly(cursor);
        }

    }

    private void registerObserver() {
        // The observer is registered once, and only with the permission. The true argument also
        // reports changes to descendant URIs.
        if (this.hasPermission && this.observer == null) {
            this.observer = new NetworkSettingsObserver(this);
            this.context.getContentResolver().registerContentObserver(NetworkMonitor.settingsUri, true, this.observer);
        }
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(decodeString(data[1] - 1, -data[59], data[13]));
        filter.addAction(decodeString(124, data[2], data[13]));
        this.receiver = new ProxyChangeReceiver(this);
        this.context.registerReceiver(this.receiver, filter);
    }

    private void unregisterReceivers() {
        if (this.receiver != null) {
            this.context.unregisterReceiver(this.receiver);
            // Clearing the field makes a second call, such as from finalize, a no-op.
            this.receiver = null;
        }
    }

    public String getNetworkName() {
        if (this.activeNetworkInfo == null) {
            return "";
        } else if (this.activeNetworkInfo.getType() == 1) {
            return this.cachedName;
        } else {
            return this.activeNetworkInfo.getType() == 0 ? this.cursorValue : "";
        }
    }

    public int getNetworkValue() {
        if (this.activeNetworkInfo == null) {
            return 0;
        } else if (this.activeNetworkInfo.getType() == 1) {
            return this.cachedValue;
        } else {
            return this.activeNetworkInfo.getType() == 0 ? this.cursorIntValue : 0;
        }
    }

    final void updateState(String host, int port) {
        // This compares by reference. decodeString interns its result, so only a host that is that
        // same interned instance is skipped.
        if (host != decodeString(56, 29, 34 | 29)) {
            if (host == null) {
                host = "";
            }

            this.cachedName = host;
            this.cachedValue = port;
            // The network info is refreshed here, so notification happens only when the current
            // active network is Wi-Fi.
            this.activeNetworkInfo = this.connectivityManager.getActiveNetworkInfo();
            if (this.activeNetworkInfo != null && this.activeNetworkInfo.getType() == 1) {
                try {
                    this.notifyListener(this.cachedName, this.cachedValue);
                } catch (Throwable e) {
                }

            }
        }
    }

    // Decodes a string from the encoded table; each byte is the previous one plus a table delta.
    private static String decodeString(int indexSeed, int lengthSeed, int valueSeed) {
        int index = 128 - indexSeed;
        byte[] bytes = data;
        int position = -1;
        int value = 112 - valueSeed;
        int length = 38 - lengthSeed;
        byte[] result = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        boolean write;
        if (bytes == null) {
            previous = value;
            delta = index;
            write = false;
        } else {
            write = true;
        }
        while (true) {
            if (write) {
                position++;
                result[position] = (byte) value;
                if (position == length) {
                    return new String(result, 0).intern();
                }
                previous = value;
                delta = bytes[index];
                write = false;
                continue;
            }
            value = previous + delta;
            index++;
            write = true;
        }
    }
}
