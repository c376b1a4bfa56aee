/*
 * Opens update connections whose host is replaced by a resolved IP address, and caches each host's
 * address until clearCache is called. When resolution throws UnknownHostException, the original
 * URL is used instead. The proxy passed to HttpDownloader depends on the current network name.
 */
package com.norsavia.internal2;

import android.content.Context;

import com.norsavia.updater.UpdateTransport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResolvingUpdateTransport
        implements Finishable, UpdateTransport {

    private final Map<String, String> resolvedHosts = new ConcurrentHashMap<String, String>();
    private final NetworkMonitor networkSettings;

    public ResolvingUpdateTransport(Context context) {
        this.networkSettings = new NetworkMonitor(context);
    }

    @Override
    public UrlConnection openConnection(String urlString)
            throws IOException {
        URL url = new URL(urlString);
        String hostAddr = url.getHost();

        try {
            String address = resolveHost(hostAddr);
            url = new URL(url.getProtocol(),
                    address, url.getPort(), url.getFile());
            // The original host name goes along with the address-based URL, which the fallback
            // path does not do.
            return new HttpDownloader(url, selectProxy(), hostAddr);
        } catch (UnknownHostException err) {
            // fall back to the unresolved URL
        }

        // Reached only after UnknownHostException, so the URL still names the host.
        return new HttpDownloader(url, selectProxy());
    }

    @Override
    public void clearCache() {
        resolvedHosts.clear();
    }

    private String resolveHost(String host)
            throws UnknownHostException {
        // A cache hit skips DNS. Only successful lookups are stored, so a failing host is looked
        // up again on every call. Two threads that miss at once may both resolve, and the later
        // put wins.
        String address = resolvedHosts.get(host);
        if (address != null)
            return address;

        address = InetAddress.getByName(host).getHostAddress();

        resolvedHosts.put(host, address);
        return address;
    }

    private Proxy selectProxy() {
        // NO_PROXY is chosen when NetworkMonitor.isPlaceholder accepts the current network name,
        // and null is returned otherwise.
        if (NetworkMonitor.isPlaceholder(
                networkSettings.getNetworkName())) {
            return Proxy.NO_PROXY;
        } else {
            return null;
        }
    }
}
