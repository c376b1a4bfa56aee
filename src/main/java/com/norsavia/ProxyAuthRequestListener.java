package com.norsavia;

/**
 * Set by the host to be asked for the proxy login and password, which it hands back through
 * setProxyData.
 */
public interface ProxyAuthRequestListener {
    void onProxyAuthRequest();
}
