/*
 * Wraps a java.net.URL whose protocol passes SecureConnectionChecker.isExpectedValue and opens
 * HTTPS connections to a checked IP address instead of the host name. openConnection, openStream
 * and getContent all go through connect, which runs checkUrl once per instance and caches the
 * resulting IP list. connect then picks an address with selectAddress for each connection and
 * rewrites the URL host to it. The returned connection is a wrapper built from the original host
 * and the IP, and it carries an AliasHostnameVerifier made from both. Because the check result is
 * cached, strict mode affects only the first connect.
 */
package com.norsavia.secureconnection;

import android.content.Context;

import com.dorrarex.components.utils.annotations.PublicAPI;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.internal2.SdkCore;
import com.norsavia.internal2.SecureConnectionChecker;
import com.norsavia.internal2.AliasHostnameVerifier;
import com.norsavia.internal2.DelegatingSslSocketFactory;
import com.norsavia.internal2.DebugLog2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

@PublicAPI
public final class SecureURL implements Serializable {

    private static final long serialVersionUID = -2698796212850638324L;

    /**
     * The original URL; equals, hashCode and every getter use it, while the IP-based URL is built
     * per connection and not stored.
     */
    private final URL mUrl;

    /**
     * Filled by checkUrl on the first connect and serialized together with mChecked, so a
     * deserialized instance reuses the list without checking again.
     */
    private List<String> mTrustedIpList;

    private boolean mStrictMode;

    private ConnectionMode mConnectionMode = ConnectionMode.FirstIpOnly;

    private boolean mUseSSLProtocols = true;

    /**
     * Set only after checkUrl returns; if checkUrl throws, this stays false and the next connect
     * checks again.
     */
    private boolean mChecked;

    /**
     * Transient, so it is null after deserialization; every use goes through getIpResolver, which
     * rebuilds it.
     */
    private transient SecureConnectionChecker ipResolver;

    /**
     * Points at the last connection that received a DelegatingSslSocketFactory, so
     * restoreDefaultSocketFactory can reset it without keeping it alive.
     */
    private transient WeakReference<HttpsURLConnection> connectionRef;

    /**
     * Every public constructor ends here; an unaccepted protocol is rejected with a message
     * formatted from a decoded template before any field is set.
     */
    private SecureURL(URL url) throws SdkLicenseViolationException {
        String protocol = url.getProtocol();

        if (!SecureConnectionChecker.isExpectedValue(protocol)) {
            throw new IllegalArgumentException(
                    String.format(
                            decode(stringTable[8], stringTable[9], stringTable[12]),
                            protocol));
        }

        mUrl = url;
        ipResolver = new SecureConnectionChecker(SdkCore.getInstance().getContext());
    }

    /**
     * No constructor uses the Context argument; the checker gets its context from SdkCore.
     */
    public SecureURL(Context context, String spec)
            throws MalformedURLException, SdkLicenseViolationException {
        this(context, (URL) null, spec, null);
    }

    public SecureURL(Context context, URL context2, String spec)
            throws MalformedURLException, SdkLicenseViolationException {
        this(context, context2, spec, null);
    }

    public SecureURL(Context context, URL context2, String spec, URLStreamHandler handler)
            throws MalformedURLException, SdkLicenseViolationException {
        this(new URL(context2, spec, handler));
    }

    public SecureURL(Context context, String protocol, String host, String file)
            throws MalformedURLException, SdkLicenseViolationException {
        this(context, protocol, host, -1, file, null);
    }

    public SecureURL(Context context, String protocol, String host, int port, String file)
            throws MalformedURLException, SdkLicenseViolationException {
        this(context, protocol, host, port, file, null);
    }

    public SecureURL(Context context, String protocol, String host, int port, String file, URLStreamHandler handler)
            throws MalformedURLException, SdkLicenseViolationException {
        this(new URL(protocol, host, port, file, handler));
    }

    public void setStrictModeEnabled(boolean enabled) {
        mStrictMode = enabled;
    }

    public boolean isStrictModeEnabled() {
        return mStrictMode;
    }

    public void setUseSSLProtocols(boolean use) {
        // Only a switch from false to true resets the last connection's factory to the platform
        // default; a switch to false affects connections opened later, through
        // applySslSocketFactory.
        if (!mUseSSLProtocols && use)
            restoreDefaultSocketFactory();

        mUseSSLProtocols = use;
    }

    public boolean isUseSSLProtocols() {
        return mUseSSLProtocols;
    }

    public void setConnectionMode(ConnectionMode connectionMode) {
        mConnectionMode = connectionMode;
    }

    public ConnectionMode getConnectionMode() {
        return mConnectionMode;
    }

    public void setTrustedIpv4Addresses(Collection<String> ipAddresses) {
        getIpResolver().setAllowedHosts(ipAddresses);
    }

    public void addTrustedIpv4Address(String ipAddress) {
        getIpResolver().addAllowedHost(ipAddress);
    }

    public void clearTrustedIpv4Address() {
        getIpResolver().clearAllowedHosts();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SecureURL)) {
            return false;
        }

        SecureURL another = (SecureURL) obj;

        // Equality compares the URLs only, ignoring every setting and any cached check result;
        // URL.equals may resolve host names to compare them.
        return mUrl.equals(another.mUrl);
    }

    public boolean sameFile(URL context2) {
        return mUrl.sameFile(context2);
    }

    @Override
    public int hashCode() {
        return mUrl.hashCode();
    }

    public final Object getContent() throws IOException {
        return openConnection().getContent();
    }

    public final Object getContent(Class[] classes) throws IOException {
        return openConnection().getContent(classes);
    }

    public final InputStream openStream() throws java.io.IOException {
        return openConnection().getInputStream();
    }

    public HttpsURLConnection openConnection() throws IOException {
        return connect(null);
    }

    public HttpsURLConnection openConnection(Proxy proxy) throws IOException {
        return connect(proxy);
    }

    private HttpsURLConnection connect(Proxy proxy) throws IOException {

        // getIpResolver is called first because the field can be null after deserialization.
        SecureConnectionChecker ipResolver = getIpResolver();

        if (!mChecked) {
            SecureConnectionChecker.log(decode(stringTable[34], stringTable[34] >>> 1, stringTable[9])
                    + mUrl.toString());
            mTrustedIpList = ipResolver.checkUrl(mUrl, mStrictMode);
            mChecked = true;
        }

        // this.ipResolver is the same object as the local variable, which getIpResolver has just
        // set.
        String hostIp = this.ipResolver.selectAddress(mTrustedIpList, mUrl.getPort(), mConnectionMode, proxy);

        if (hostIp == null) {
            throw new IOException(decode(43, 19, 29) + mUrl.toString());
        }

        // A chosen address that contains the decoded marker is wrapped between two more decoded
        // strings before it goes into the URL text.
        if (hostIp.contains(decode(43, 44, 41))) {
            hostIp = decode(43, 44, stringTable[61]) + hostIp + decode(43, 44, stringTable[42]);
        }

        String spec = mUrl.toString();
        String userInfo = mUrl.getUserInfo();
        // Index where the host begins: the protocol length, plus 3 for "://", plus the user info
        // and its separator. For a five-letter protocol with no user info the host starts at 8,
        // and with user info "u:p" it starts at 12.
        int hostStart = mUrl.getProtocol().length() + 3 + (userInfo == null ? 0 : userInfo.length() + 1);
        // Exactly getHost().length() characters are replaced, so the port, path, query and ref
        // stay as they were.
        URL url = new URL(spec.substring(0, hostStart) + hostIp + spec.substring(hostStart + mUrl.getHost().length()));
        HttpsURLConnection httpsConnection;
        if (proxy != null) {
            // The cast throws ClassCastException if the URL handler returns a connection that is
            // not an HttpsURLConnection.
            httpsConnection = (HttpsURLConnection) url.openConnection(proxy);
        } else {
            httpsConnection = (HttpsURLConnection) url.openConnection();
        }

        // The factory is applied to the raw connection before it is wrapped.
        applySslSocketFactory(httpsConnection);

        HttpsURLConnection connectionWithDownloader = new HttpsUrlConnectionWrapper(httpsConnection, mUrl.getHost(), hostIp);

        AliasHostnameVerifier aliasHostnameVerifier = new AliasHostnameVerifier(hostIp, mUrl.getHost());
        connectionWithDownloader.setHostnameVerifier(aliasHostnameVerifier);

        return connectionWithDownloader;
    }

    private void applySslSocketFactory(HttpsURLConnection httpsConnection) {
        // Only when SSL protocols are turned off does the connection get the delegating factory;
        // otherwise it keeps the factory it was opened with.
        if (!mUseSSLProtocols) {
            try {
                httpsConnection.setSSLSocketFactory(new DelegatingSslSocketFactory());
                connectionRef = new WeakReference<HttpsURLConnection>(httpsConnection);
            } catch (Exception e) {
                // If setting the factory fails, the connection is returned with its existing
                // factory and connectionRef is left unchanged.
                DebugLog2.ignoreException(e);
            }
        }
    }

    private void restoreDefaultSocketFactory() {
        HttpsURLConnection connection = null;
        // Does nothing if no connection was recorded or the recorded one has already been
        // collected.
        if (connectionRef != null && (connection = connectionRef.get()) != null) {
            connection.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
        }
    }

    private SecureConnectionChecker getIpResolver() {

        // Built lazily because the field is transient. A license failure becomes
        // IllegalStateException, since callers such as the trusted-address setters declare no
        // checked exceptions.
        if (ipResolver == null) {
            try {
                ipResolver = new SecureConnectionChecker(SdkCore.getInstance().getContext());
            } catch (SdkLicenseViolationException e) {
                throw new IllegalStateException(e);
            }
        }

        return ipResolver;
    }

    public URI toURI() throws URISyntaxException {
        return mUrl.toURI();
    }

    @Override
    public String toString() {
        return mUrl.toString();
    }

    public String toExternalForm() {
        return mUrl.toExternalForm();
    }

    public String getProtocol() {
        return mUrl.getProtocol();
    }

    public String getAuthority() {
        return mUrl.getAuthority();
    }

    public String getUserInfo() {
        return mUrl.getUserInfo();
    }

    public String getHost() {
        return mUrl.getHost();
    }

    public int getPort() {
        return mUrl.getPort();
    }

    public int getDefaultPort() {
        return mUrl.getDefaultPort();
    }

    public String getFile() {
        return mUrl.getFile();
    }

    public String getPath() {
        return mUrl.getPath();
    }

    public String getQuery() {
        return mUrl.getQuery();
    }

    public String getRef() {
        return mUrl.getRef();
    }

    /**
     * Signed deltas read by decode; each call starts reading five entries past its offset
     * argument.
     */
    private static final byte[] stringTable = {77, -13, -106, -13, -26, -6, -3, 4, -1, 0, -4, -3, 14, 0, 67, -81,
            -3, 2, -6, 4, 11, -13, 2, 49, 25, -8, 1, -79, 75, -6, 11, -86, 1, 13, 68, -8, -66, -13, -1, 3, -4, 75, 6,
            -80, 0, 1, -14, 87, -28, -9, -4, 6, 0, 67, -85, 4, 78, -68, -13, 0, -1, 8, 1, -18, 83, -85, 4, 78, -54, 2,
            5, 17, 25, -6, 2, 1, -9, 74, -86, 2, 5, 49, 25};

    private static int sizeLimit = 144;

    // Rebuilds a string from the delta-encoded table.
    private static String decode(int offset, int lengthKey, int startKey) {
        int current = 99 - startKey;
        int pos = 0;
        byte[] table = stringTable;
        offset += 4;
        // The output length is 45 - lengthKey, so lengthKey 42 gives three bytes.
        int last = 45 - lengthKey;
        byte[] out = new byte[last];
        last--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (table == null) {
            previous = offset;
            delta = last;
            emit = false;
        } else {
            emit = true;
        }

        while (true) {
            if (emit) {
                offset++;
                out[pos] = (byte) current;
                // pos is compared before it is incremented, so the string is returned once the
                // byte at the final index has been written.
                if (pos++ == last) {
                    return new String(out, 0).intern();
                }
                previous = current;
                delta = table[offset];
                emit = false;
                continue;
            }
            // Each next byte is the previous one minus the delta minus one; a previous byte of 100
            // with a delta of -2 gives 101.
            current = previous + -delta - 1;
            emit = true;
        }
    }
}
