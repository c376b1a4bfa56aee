package com.norsavia.internal2;

import com.norsavia.impl.ProxyAuth;

/**
 * Asks the host's listener for the proxy credentials, off the thread that waits for them.
 */
public final class AuthRequestTask implements Runnable {
    private final ProxyAuth auth;

    public AuthRequestTask(ProxyAuth auth) {
        this.auth = auth;
    }

    @Override
    public void run() {
        ProxyAuth.getAuthListener(auth).onProxyAuthRequest();
    }
}
