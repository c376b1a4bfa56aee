/*
 * Base state for a proxy setting: context, a ProxyStore, either an explicit host and port or the
 * local-proxy flag, the resolved address, and an active flag that subclasses set.
 */
package com.norsavia.internal2;

import android.content.Context;

import com.dorrarex.components.webfilter.ProxySettings.ProxyData;

import java.net.InetSocketAddress;

/**
 * Holds either an explicit host and port or the local-proxy flag; getHost and getPort report
 * whichever one is current.
 */
public abstract class ProxyConfig {
    protected Context context;
    protected ProxyStore store;
    protected boolean useLocalProxy;
    protected ProxyData proxyData;
    /**
     * Stays null until a subclass assigns it.
     */
    protected InetSocketAddress proxyAddress;
    /**
     * Volatile so that isActive sees start and stop writes made on other threads.
     */
    protected volatile boolean active;

    public ProxyConfig(final Context context, String proxyHost, final int proxyPort)
    {
        this.context = context;
        store = new ProxyStore(context);
        setProxy(proxyHost, proxyPort);
    }

    public boolean isActive()
    {
        return this.active;
    }

    public InetSocketAddress getAddress()
    {
        return this.proxyAddress;
    }

    /**
     * Local mode only when both host is null and port is 0; (null, 8080) builds a ProxyData rather
     * than LOCAL.
     */
    public void setProxy(String host, final int port)
    {
        useLocalProxy = (host == null && port == 0);

        if( useLocalProxy )
        {
            this.proxyData = null;
            return;
        }
        this.proxyData = new ProxyData(host, port);
    }

    public String getHost()
    {
        return resolveProxyData().getHost();
    }

    public int getPort()
    {
        return resolveProxyData().getPort();
    }

    /**
     * Never null, because the constructor always runs setProxy, which sets either the flag or
     * proxyData.
     */
    protected ProxyData resolveProxyData()
    {
        return this.useLocalProxy ? ProxyData.LOCAL : this.proxyData;
    }
}
