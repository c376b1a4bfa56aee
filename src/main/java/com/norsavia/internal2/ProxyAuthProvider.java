package com.norsavia.internal2;

/**
 * Holds the proxy credentials.
 */
public interface ProxyAuthProvider {
    ProxyAuthData getProxyAuthData();
}
