/*
 * Wraps an Apache DefaultHttpClient so that each execute call first checks its target through a
 * SecureConnectionChecker and then connects to a chosen IP address instead of the host name. The
 * constructor builds the delegate with an SSL scheme on port 443 and a plain scheme on port 80,
 * behind a single-connection manager with redirects switched off. Every execute overload rejects
 * null arguments, rewrites the target host through resolveHost, and records the IP-to-host pair in
 * hostNames, which getHostNames exposes; the hostname verifier is given a reference to this
 * client. Strict mode, connection mode and trusted IPv4 addresses are read at each request, so
 * they must be set before the execute call they should affect.
 */
package com.norsavia.secureconnection;

import android.content.ContentResolver;
import android.content.Context;
import android.net.http.AndroidHttpClient;

import com.dorrarex.components.utils.annotations.PublicAPI;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.internal2.SdkCore;
import com.norsavia.internal2.MappedHostnameVerifier;
import com.norsavia.internal2.SecureConnectionChecker;
import com.norsavia.internal2.WrappingSslSocketFactory;
import com.norsavia.internal2.DebugLog2;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.security.KeyStore;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

@PublicAPI
public final class SecureHttpClient implements HttpClient {

    /**
     * Delegate that performs every request; it is built last in the constructor around the custom
     * connection manager, and getParams, getConnectionManager and close all reach it.
     */
    private final DefaultHttpClient httpClient;

    /**
     * Maps each IP address chosen for a request to the host name the caller asked for; entries are
     * added on every execute and never removed here, so a later request that picks the same IP
     * overwrites the earlier host.
     */
    private final Map<String, String> hostNames;

    /**
     * Checks each URI and picks the address to use; it also holds the trusted IPv4 list that the
     * set, add and clear methods edit.
     */
    private final SecureConnectionChecker ipResolver;

    /**
     * Passed to checkUri on every request; false until setStrictModeEnabled is called.
     */
    private boolean strictMode;

    /**
     * Passed to selectAddress on every request, so a change affects only requests made after it.
     */
    private ConnectionMode connectionMode = ConnectionMode.FirstIpOnly;

    /**
     * @param context Can be null
     * @return new SecureHttpClient
     */
    @Deprecated
    public static SecureHttpClient newInstance(String userAgent, Context context) throws SdkLicenseViolationException {
        // The context is ignored; the checker always takes its context from SdkCore instead.
        return newInstance(userAgent);
    }

    public static SecureHttpClient newInstance(String userAgent) throws SdkLicenseViolationException {
        return newInstance(userAgent, false);
    }

    public static SecureHttpClient newInstance() throws SdkLicenseViolationException {
        return newInstance(null);
    }

    public static SecureHttpClient newInstance(String userAgent, boolean disableFileTypeCheck)
            throws SdkLicenseViolationException {
        return new SecureHttpClient(userAgent, disableFileTypeCheck);
    }

    public static SecureHttpClient newInstance(boolean disableFileTypeCheck) throws SdkLicenseViolationException {
        return newInstance(null, disableFileTypeCheck);
    }

    /**
     * The local DefaultHttpClient only supplies a params object, which is edited and then handed
     * with the new connection manager to the client stored in the field.
     */
    private SecureHttpClient(String userAgent, boolean useWrappedSSLFactory) throws SdkLicenseViolationException {
        hostNames = new HashMap<String, String>();

        ipResolver = new SecureConnectionChecker(SdkCore.getInstance().getContext());

        MappedHostnameVerifier hostnameVerifier = new MappedHostnameVerifier(this);

        DefaultHttpClient httpClient = new DefaultHttpClient();

        // The flag passed as disableFileTypeCheck arrives here and selects the wrapping factory.
        // If that factory is not requested, or its construction throws, a new factory with the
        // default trust settings is used instead.
        SSLSocketFactory sslFactory = null;
        if (useWrappedSSLFactory) {
            try {
                sslFactory = new WrappingSslSocketFactory();
            } catch (Exception e) {
                DebugLog2.ignoreException(e);
            }
        }

        if (sslFactory == null) {
            try {
                // A factory that cannot be built leaves no scheme for secure connections, so the
                // failure is rethrown as an unchecked IllegalStateException instead of being
                // logged like the wrapping factory's.
                sslFactory = new SSLSocketFactory((KeyStore) null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        // Either factory choice gets the verifier, so host checks on TLS connections go through
        // MappedHostnameVerifier.
        sslFactory.setHostnameVerifier(hostnameVerifier);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Scheme names are rebuilt by decode at run time from keys read out of the table; the
        // first scheme uses sslFactory on port 443 and the second uses the platform plain factory
        // on port 80.
        int secureSchemeKey = -stringTable[30];
        schemeRegistry.register(new Scheme(decode(secureSchemeKey, secureSchemeKey & 0xf5, stringTable[18]),
                sslFactory, 443));
        byte plainSchemeKey = stringTable[18];
        schemeRegistry.register(new Scheme(decode(plainSchemeKey, plainSchemeKey | 0x22, stringTable[18]),
                PlainSocketFactory.getSocketFactory(), 80));

        // SingleClientConnManager holds at most one connection at a time, so a response should be
        // consumed or released before the next execute.
        ClientConnectionManager connectionManager = new SingleClientConnManager(httpClient.getParams(), schemeRegistry);

        // With redirects off, a 3xx response is returned to the caller rather than followed to a
        // host that never passed through resolveHost.
        HttpClientParams.setRedirecting(httpClient.getParams(), false);
        if (userAgent != null) {
            HttpProtocolParams.setUserAgent(httpClient.getParams(), userAgent);
        }
        // The params object is shared with the local client, so the redirect and user agent
        // settings made above carry over.
        this.httpClient = new DefaultHttpClient(connectionManager, httpClient.getParams());
    }

    /**
     * Gets candidate IPs from checkUri under the current strict mode, turns a proxy parameter into
     * a java.net.Proxy, and lets selectAddress pick one address using the URI port and the
     * connection mode. A null pick becomes an IOException, so no request is sent for that URI.
     */
    private String resolveHost(URI uri) throws IOException {
        SecureConnectionChecker.log(decode(109, stringTable[85], stringTable[6]) + uri.toString());

        List<String> ips = ipResolver.checkUri(uri, strictMode);

        Proxy proxy = null;
        Object proxyObject = httpClient.getParams().getParameter(
                decode(stringTable[75], stringTable[105] - 1, stringTable[18]));
        if (proxyObject instanceof HttpHost) {
            HttpHost httpHost = (HttpHost) proxyObject;
            // Only an HttpHost value becomes a Proxy; a missing value or any other type leaves
            // proxy null, which selectAddress receives as is.
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(httpHost.getHostName(), httpHost.getPort()));
        }

        // uri.getPort() is -1 when the URI names no port, and that value is passed on unchanged.
        String hostIp = ipResolver.selectAddress(ips, uri.getPort(), connectionMode, proxy);

        if (hostIp == null) {
            throw new IOException(decode(stringTable[154], -stringTable[108], 34) + uri.toString());
        }

        SecureConnectionChecker.log(decode(132, stringTable[18], stringTable[6]) + hostIp);
        return hostIp;
    }

    public void setStrictModeEnabled(boolean enable) {
        strictMode = enable;
    }

    public void setConnectionMode(ConnectionMode connectionMode) {
        this.connectionMode = connectionMode;
    }

    public ConnectionMode getConnectionMode() {
        return connectionMode;
    }

    public void setTrustedIpv4Addresses(Collection<String> ipAddresses) {
        ipResolver.setAllowedHosts(ipAddresses);
    }

    public void addTrustedIpv4Address(String ipAddress) {
        ipResolver.addAllowedHost(ipAddress);
    }

    public void clearTrustedIpv4Address() {
        ipResolver.clearAllowedHosts();
    }

    @Override
    public HttpResponse execute(HttpUriRequest httpUriRequest)
            throws IOException, ClientProtocolException {
        // The null check runs before any lookup, so a missing request fails with
        // IllegalStateException and no address resolution is attempted.
        requireNonNull(httpUriRequest, decode(-stringTable[145], stringTable[92], stringTable[40] + 1));
        // The request keeps its own URI while the connection target becomes the IP-based HttpHost,
        // so only where the client connects changes.
        return httpClient.execute(resolveRequestHost(httpUriRequest), httpUriRequest);
    }

    @Override
    public HttpResponse execute(
            HttpUriRequest httpUriRequest,
            HttpContext httpContext)
            throws IOException, ClientProtocolException {
        requireNonNull(httpUriRequest, decode(-stringTable[145], stringTable[92], stringTable[40] + 1));
        // A null context fails here, before resolution, in the same way as a null request.
        requireNonNull(httpContext, decode(stringTable[54] + 1, stringTable[85], stringTable[85] + 5));
        return httpClient.execute(resolveRequestHost(httpUriRequest), httpUriRequest, httpContext);
    }

    @Override
    public <T> T execute(
            HttpUriRequest httpUriRequest,
            ResponseHandler<? extends T> responseHandler)
            throws IOException, ClientProtocolException {
        requireNonNull(httpUriRequest, decode(-stringTable[145], stringTable[92], stringTable[40] + 1));
        // The handler is checked too, because the delegate would otherwise fail only after
        // resolution had already recorded a host entry.
        requireNonNull(responseHandler, decode(95, 95 >>> 2, (95 >>> 2) - 1));
        return httpClient.execute(resolveRequestHost(httpUriRequest), httpUriRequest, responseHandler);
    }

    @Override
    public <T> T execute(
            HttpUriRequest httpUriRequest,
            ResponseHandler<? extends T> responseHandler,
            HttpContext httpContext)
            throws IOException, ClientProtocolException {
        requireNonNull(httpUriRequest, decode(-stringTable[145], stringTable[92], stringTable[40] + 1));
        requireNonNull(responseHandler, decode(95, 95 >>> 2, (95 >>> 2) - 1));
        requireNonNull(httpContext, decode(stringTable[54] + 1, stringTable[85], stringTable[85] + 5));
        return httpClient.execute(resolveRequestHost(httpUriRequest), httpUriRequest, responseHandler,
                httpContext);
    }

    /**
     * The HttpHost overloads resolve the given host rather than anything in the request itself.
     */
    @Override
    public HttpResponse execute(HttpHost httpHost, HttpRequest httpRequest) throws IOException, ClientProtocolException {
        requireNonNull(httpHost, decode(-stringTable[61], stringTable[106], stringTable[106] + 2));
        requireNonNull(httpRequest, decode(33, stringTable[85], stringTable[85] + 5));
        return httpClient.execute(resolveHost(httpHost), httpRequest);
    }

    @Override
    public HttpResponse execute(HttpHost httpHost, HttpRequest httpRequest, HttpContext httpContext) throws IOException, ClientProtocolException {
        requireNonNull(httpHost, decode(-stringTable[61], stringTable[106], stringTable[106] + 2));
        requireNonNull(httpRequest, decode(33, stringTable[85], stringTable[85] + 5));
        requireNonNull(httpContext, decode(stringTable[54] + 1, stringTable[85], stringTable[85] + 5));
        return httpClient.execute(resolveHost(httpHost), httpRequest, httpContext);
    }

    @Override
    public <T> T execute(HttpHost httpHost, HttpRequest httpRequest, ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
        requireNonNull(httpHost, decode(-stringTable[61], stringTable[106], stringTable[106] + 2));
        requireNonNull(httpRequest, decode(33, stringTable[85], stringTable[85] + 5));
        requireNonNull(responseHandler, decode(95, 95 >>> 2, (95 >>> 2) - 1));
        return httpClient.execute(resolveHost(httpHost), httpRequest, responseHandler);
    }

    @Override
    public <T> T execute(HttpHost httpHost, HttpRequest httpRequest, ResponseHandler<? extends T> responseHandler, HttpContext httpContext) throws IOException, ClientProtocolException {
        requireNonNull(httpHost, decode(-stringTable[61], stringTable[106], stringTable[106] + 2));
        requireNonNull(httpRequest, decode(33, stringTable[85], stringTable[85] + 5));
        requireNonNull(responseHandler, decode(95, 95 >>> 2, (95 >>> 2) - 1));
        requireNonNull(httpContext, decode(stringTable[54] + 1, stringTable[85], stringTable[85] + 5));
        return httpClient.execute(resolveHost(httpHost), httpRequest, responseHandler, httpContext);
    }

    /**
     * Resolves the request URI and returns a target with the chosen IP but the same port and
     * scheme. A request to host h on port 8443 whose chosen IP is A becomes HttpHost(A, 8443,
     * scheme) and adds A → h to hostNames.
     */
    private HttpHost resolveRequestHost(HttpUriRequest httpUriRequest) throws IOException {
        String hostIp = resolveHost(httpUriRequest.getURI());
        URI uri = httpUriRequest.getURI();
        String host = uri.getHost();
        hostNames.put(hostIp, host);
        // A port of -1 is passed through, which leaves the choice of port to the scheme registered
        // for that scheme name.
        return new HttpHost(hostIp, uri.getPort(), uri.getScheme());
    }

    private HttpHost resolveHost(HttpHost httpHost) throws IOException {
        // httpHost.toURI() yields scheme, host and port as text, which is parsed so the same
        // URI-based check as the other overloads applies.
        String hostIp = resolveHost(URI.create(httpHost.toURI()));
        String host = httpHost.getHostName();
        // Entries are written before the request is sent, using the caller's host name as the
        // value.
        hostNames.put(hostIp, host);
        return new HttpHost(hostIp, httpHost.getPort(), httpHost.getSchemeName());
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return httpClient.getConnectionManager();
    }

    @Override
    public HttpParams getParams() {
        return httpClient.getParams();
    }

    public void close() {
        // Shuts down the delegate's connection manager, closing its single connection; the checker
        // and settings are left as they are.
        httpClient.getConnectionManager().shutdown();
    }

    // android.net.http.AndroidHttpClient

    public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
        // The static helpers forward straight to the platform AndroidHttpClient and use no
        // instance state.
        AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);
    }

    public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        return AndroidHttpClient.getUngzippedContent(entity);
    }

    public static AbstractHttpEntity getCompressedEntity(byte[] data, ContentResolver resolver) throws IOException {
        return AndroidHttpClient.getCompressedEntity(data, resolver);
    }

    public static long getMinGzipSize(ContentResolver resolver) {
        return AndroidHttpClient.getMinGzipSize(resolver);
    }

    /**
     * @deprecated Curl logging is not supported
     */
    @Deprecated
    public void enableCurlLogging(String name, int level) {
    }

    /**
     * @deprecated Curl logging is not supported
     */
    @Deprecated
    public void disableCurlLogging() {
    }

    public static long parseDate(String dateString) {
        return AndroidHttpClient.parseDate(dateString);
    }

    /**
     * Throws IllegalStateException whose message is the caller-supplied name followed by a decoded
     * suffix; each caller builds that name with decode too.
     */
    private static void requireNonNull(Object object, String paramName) {
        if (object == null) {
            throw new IllegalStateException(paramName + decode(119, stringTable[92], stringTable[24]));
        }
    }

    public static Map getHostNames(SecureHttpClient secHttpClient) {
        // Returns the live map rather than a copy, so changes made through it alter this client's
        // records.
        return secHttpClient.hostNames;
    }

    /**
     * Signed deltas read by decode; each call reads one run starting four entries past its offset
     * argument.
     */
    private static final byte[] stringTable = {25, -48, 41, -15, -11, 1, 5, -11, 1, 5, 67, -67, 4, -5, 2, 16, 56, -53, 0, 0,
            6, -19, 10, -7, 72, -66, -1, 4, -8, 0, -43, 1, 5, 41, -38, -3, 0, -43, 1, 5, 31, -18, -11, -3, 17, -13, 0,
            -11, 1, 5, -2, -43, 1, 5, 46, -43, 2, -5, 16, -18, 5, -26, -7, -2, 8, 2, 69, -83, 6, 80, -66, -11, 2, 1, 10,
            3, -16, 85, -83, 6, 80, -52, 4, 10, 16, 27, -43, 1, 5, 28, -28, 10, 24, -18, -11, -3, 17, -13, 0, -18, -13,
            4, 2, 2, -4, 15, 30, -24, -12, 11, -7, 8, -12, -4, 4, 3, -7, 76, -84, 4, 7, 51, 27, -66, 3, -12, 72, -76,
            85, -65, -2, 70, -77, -6, 10, 1, -4, 4, 3, -7, 76, -84, 4, 7, 77, -82, -1, 19, 1, -1, 1, 2, 0, 2, 57, 13,
            -86, 15, -2, 1, 77, -65, -2, 70, -84, 3, 15, 2, 69, -72, -6, 55, 27};

    private static int sizeLimit = 209;

    // Rebuilds a string from the delta-encoded table.
    private static String decode(int offset, int lengthKey, int startKey) {
        // The output length is 38 - lengthKey, and last is then reduced to the final index, so for
        // lengthKey 35 three bytes are produced.
        int last = 38 - lengthKey;
        int pos = -1;
        byte[] table = stringTable;
        offset += 4;
        // The first output byte is 104 - startKey, so startKey 4 gives 100.
        int current = 104 - startKey;
        byte[] out = new byte[last];
        last--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (table == null) {
            previous = last;
            delta = current;
            emit = false;
        } else {
            emit = true;
        }

        while (true) {
            if (emit) {
                pos++;
                out[pos] = (byte) current;
                if (pos == last) {
                    // new String(byte[], int) puts 0 in each char's high byte, so every byte
                    // becomes a char from 0 to 255; intern returns the shared instance for equal
                    // text.
                    return new String(out, 0).intern();
                }
                previous = current;
                // The delta for the next byte comes from the current offset, which advances by one
                // before each following byte.
                delta = table[offset];
                emit = false;
                continue;
            }
            offset++;
            // Each next byte is the previous one minus the delta plus one; a previous byte of 100
            // with a delta of 3 gives 98.
            current = previous + -delta + 1;
            emit = true;
        }
    }
}
