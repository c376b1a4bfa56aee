/*
 * Supplies proxy credentials by blocking a caller until they arrive. askLoginAndPassword clears
 * credentialsReady, starts an AuthRequestTask thread and waits on this object's monitor.
 * setProxyData stores the login and password, sets the flag and notifies. Without a listener,
 * askLoginAndPassword returns at once.
 */
package com.norsavia.impl;

import com.dorrarex.components.utils.annotations.NotObfuscated;
import com.norsavia.ProxyAuthRequestListener;
import com.norsavia.internal2.AuthRequestTask;
import com.norsavia.internal2.ProxyAuthData;
import com.norsavia.internal2.ProxyAuthProvider;

@NotObfuscated
public class ProxyAuth implements ProxyAuthProvider {
    private final ProxyAuthData proxyAuthData = new ProxyAuthData();

    private ProxyAuthRequestListener authListener;

    private boolean credentialsReady;

    public void setAuthListener(ProxyAuthRequestListener authListener) {
        this.authListener = authListener;
    }

    public void setProxyData(String login, String password) {
        proxyAuthData.setCredentials(login, password);
        synchronized (this) {
            // Set under the same lock as the wait loop, so the waiting thread cannot miss the
            // change.
            credentialsReady = true;
            notify();
        }
    }

    @Override
    public ProxyAuthData getProxyAuthData() {
        return proxyAuthData;
    }

    public void askLoginAndPassword() {
        if (null != authListener) {
            synchronized (this) {
                credentialsReady = false;
                // The thread starts while the lock is held, so setProxyData blocks until wait
                // releases it and its notify cannot be lost.
                new Thread(new AuthRequestTask(this)).start();
                try {
                    // The loop re-checks the flag after spurious wakeups. An interrupt ends the
                    // wait without credentials, and catching it clears the thread's interrupt
                    // status.
                    while (!credentialsReady) {
                        wait();
                    }
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    public static ProxyAuthRequestListener getAuthListener(ProxyAuth auth) {
        return auth.authListener;
    }
}
