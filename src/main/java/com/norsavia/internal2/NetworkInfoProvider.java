package com.norsavia.internal2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.text.TextUtils;

/**
 * Reads the proxy that the device's network settings give.
 */
final class NetworkInfoProvider {

    private NetworkInfoProvider() {
    }

    /**
     * The proxy of the default network, or null when it has none.
     */
    static ProxyAddress getSystemProxy(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ProxyInfo proxyInfo = manager.getDefaultProxy();
        return proxyInfo != null ? new ProxyAddress(proxyInfo) : null;
    }

    /**
     * The proxy that the process's proxy host and port properties name (those that
     * {@link ProxyChangeReceiver} reads), or null.
     */
    static ProxyAddress getFallbackProxy(Context context) {
        String host = System.getProperty(ProxyChangeReceiver.proxyHostProperty());
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        try {
            return new ProxyAddress(host, Integer.parseInt(System.getProperty(ProxyChangeReceiver.proxyPortProperty(), "80")));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
