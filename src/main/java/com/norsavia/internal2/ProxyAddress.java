package com.norsavia.internal2;

import android.net.ProxyInfo;

/**
 * Класс содержит <code>host</code> и <code>port</code> прокси-сервер.
 */
public final class ProxyAddress {
    private final String host;
    private final int port;

    ProxyAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Copies host and port from the given ProxyInfo, which must not be null.
     */
    ProxyAddress(ProxyInfo proxyInfo) {
        this.host = proxyInfo.getHost();
        this.port = proxyInfo.getPort();
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
