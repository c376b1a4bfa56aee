package com.dorrarex.components.certificatechecker;

import android.annotation.SuppressLint;
import android.os.Build;

import com.dorrarex.components.utils.annotations.NotObfuscated;
import com.norsavia.internal2.CertCheckListener;
import com.norsavia.internal2.CertValidityTrustManager;
import com.norsavia.internal2.TrustConfig;
import com.norsavia.internal2.UrlUtils;
import com.evvania.ksn.locator.ServiceLocator;

import java.io.IOException;
import java.io.InvalidClassException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Connects to a specified {@link URL} and checks the received
 * SSL certificates.
 */
public class CertificateChecker {

    private static final String tag = CertificateChecker.class.getSimpleName();

    /**
     * Default connect timeout: 2 minutes = 120000 ms.
     */
    private static final int timeoutMillis
            = (int) TimeUnit.MINUTES.toMillis(2);

    /**
     * @param callback Connection listener.
     */
    public CertificateChecker(CertCheckListener callback) {
        // Callback may be null. Results are then only returned, and the host path releases the
        // native sha1 itself.
        this.callback = callback;
    }

    /**
     * Instantiates a new CertificateChecker instance.
     */
    public CertificateChecker() {
        this(null);
    }

    /**
     * Connect to url, download certificates of the server and run chain validation of the connection.
     *
     * @param urlString string with the full address of the url to check
     * @return result of the check
     * @throws IOException If some I/O error occurs.
     * @throws IllegalArgumentException If invalid url is specified.
     * @throws CertificateException On the internal error during checking certificates.
     */
    public CheckResult checkUrl(String urlString)
            throws IOException, CertificateException {

        final URL url;
        try {
            url = UrlUtils.parseHttpUrl(urlString);
        }
        catch (MalformedURLException e) {
            // Unchecked, with the message kept; the MalformedURLException cause is dropped.
            throw new IllegalArgumentException(e.getMessage());
        }

        return checkUrl(url);
    }

    /**
     * Connect to url, download certificates of the server and run chain validation of the connection.
     *
     * @param url to run verification into
     * @return result of the check
     * @throws IOException If some I/O error occurs.
     * @throws IllegalArgumentException If invalid url is specified.
     * @throws CertificateException On the internal error during checking certificates.
     */
    public CheckResult checkUrl(URL url)
            throws IOException, CertificateException {

        final String protocol = url.getProtocol();
        final byte first = encodedData[50];
        final byte second = encodedData[6];
        // Only URLs whose protocol equals the decoded name get past this point. connectAndFetch
        // casts the opened connection to HttpsURLConnection and relies on this check.
        if (!protocol.equals(decodeString(first, second, second))) {

            final byte value = encodedData[5];
            final int start = seed + 3;
            throw new IllegalArgumentException(decodeString(value, start, start + 4));
        }

        CheckResult result = null;

        // below API 11 try the host check first and fall back to a connection
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

            try {
                result = checkViaHost(url);
            } catch (IOException e) {
                result = checkViaConnection(url);
            }
        } else {
            result = checkViaConnection(url);
        }

        return result;
    }

    /**
     * Called from native code.
     *
     * Sets pointer to sha1 of connected certificate.
     * @param pointer Contains pointer to stored sha1.
     */
    @NotObfuscated
    private void setSha1ObjPtr(long pointer) {
        // Written by native code during checkCertificateForHost and read by checkViaHost right
        // after that call.
        sha1ObjPtr = pointer;
    }

    /**
     * Called from native code.
     *
     * Sets IP address of connected host.
     * @param ipAddress String contains IP address.
     */
    @NotObfuscated
    private void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * Timeout of the connection.
     */
    public void setConnectTimeout(int timeoutMillis) {
        // Applies to both paths and must be set before checkUrl. The host path truncates to whole
        // seconds: 1500 ms becomes 1 s, and anything under 1000 ms becomes 0.
        connectTimeout = timeoutMillis;
    }

    private CheckResult checkViaConnection(URL url)
            throws IOException, CertificateException {

        // Fills ipAddress and certificates, which the native check below reads.
        connectAndFetch(url);

        // -1 means the URL has no explicit port, so the protocol's default port is used.
        final int port = url.getPort();
        final byte separator = encodedData[11];
        final String urlText
                = decodeString(encodedData[50], encodedData[20], encodedData[75])
                        + url.getHost()
                        + decodeString(separator, separator, separator | 0x30)
                        + (port != -1 ? port : url.getDefaultPort());

        final CheckResult result = checkCertificate(
                urlText, ipAddress, certificates,
                ServiceLocator.getInstance().getHandle());

        // The listener gets the same text, address and certificates that were passed to the native
        // check.
        if (callback != null) {
            final CertCheckListener listener = callback;
            listener.onCheckComplete(result, urlText, ipAddress, certificates);
        }

        return result;
    }

    private CheckResult checkViaHost(URL url)
            throws IOException {

        final String host = url.getHost();
        // Resolved here, so port is never -1 when urlText is built below.
        final int port
                = (url.getPort() == -1
                        ? url.getDefaultPort()
                        : url.getPort());

        final int timeoutSeconds
                = (int) TimeUnit.MILLISECONDS.toSeconds(connectTimeout);

        final CheckResult result = checkCertificateForHost(
                host, port,
                ServiceLocator.getInstance().getHandle(),
                timeoutSeconds);

        if (callback != null) {

            final byte separator = encodedData[11];
            final String urlText
                    = decodeString(encodedData[50], encodedData[20], encodedData[75])
                            + url.getHost()
                            + decodeString(separator, separator, separator | 0x30)
                            + (port != -1 ? port : url.getDefaultPort());

            // With a callback, the sha1 pointer is handed to the listener and is not released
            // here.
            callback.onCheckCompleteTimed(result, urlText, ipAddress, sha1ObjPtr);
        }
        else {
            // sha1 is not used at Java side, so release it in native code
            releaseSha1Ptr(sha1ObjPtr);
        }

        return result;
    }

    /**
     * Connects to url and downloads certificates of the server.
     */
    private void connectAndFetch(URL url)
            throws IOException, CertificateException {

        // Safe only because checkUrl has already rejected every other protocol.
        final HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

        // The socket factory, hostname verifier and timeout must all be in place before connect().
        installTrustManager(conn);
        conn.setConnectTimeout(connectTimeout);

        try {
            conn.connect();

            // The address comes from a separate name lookup after the connection is made.
            ipAddress = InetAddress.getByName(url.getHost()).getHostAddress();
            readServerCertificates(conn);

        } finally {
            // Runs even if reading fails. Certificates are already copied to byte arrays by then,
            // so they outlive the connection.
            conn.disconnect();
        }
    }

    /**
     * Installs the trust manager and hostname verifier on the connection.
     */
    @SuppressLint("TrulyRandom")
    private void installTrustManager(HttpsURLConnection conn) {

        final TrustManager[] trustManagers
                = new TrustManager[]{new CertValidityTrustManager(null)};

        final TrustConfig verifier = new TrustConfig(this);
        SSLSocketFactory sf = null;
        try {
            final SSLContext sslContext
                    = SSLContext.getInstance(decodeString(25, encodedData[47], encodedData[11]));

            // Null key managers means no client certificate is offered. A fresh SecureRandom is
            // used on every call.
            sslContext.init(null, trustManagers, new SecureRandom());

            sf = sslContext.getSocketFactory();

        } catch (Exception e) {
            // Any failure to build the context becomes unchecked, with the tag appended to the
            // message.
            throw new RuntimeException(decodeString(encodedData[16], encodedData[32], encodedData[103] - 1) + tag, e);
        }

        // Set on this connection only; the process-wide defaults are untouched.
        conn.setSSLSocketFactory(sf);
        conn.setHostnameVerifier(verifier);
    }

    /**
     * Reads and parses SSL certificates of the server.
     */
    private void readServerCertificates(HttpsURLConnection conn)
            throws IOException, CertificateEncodingException {

        if (conn != null) {
            Certificate[] hostCertificates;
            try {
                // getServerCertificates throws if the handshake has not completed. getInputStream
                // forces the handshake, and any IOException it raises propagates.
                hostCertificates = conn.getServerCertificates();

            } catch (Exception e) {

                // force ssl verification process to run to get certificates
                conn.getInputStream();

                hostCertificates = conn.getServerCertificates();
            }

            // Replaced on every call and keeps the server's chain order. A single non-X.509 entry
            // aborts the whole check.
            certificates = new byte[hostCertificates.length][];
            for (int i = 0; i < hostCertificates.length; i++) {
                if (!(hostCertificates[i] instanceof X509Certificate)) {

                    final int start = -encodedData[7];
                    final int last = encodedData[32] - 1;
                    throw new InvalidClassException(decodeString(start, last, last << 2));
                }

                certificates[i] = ((X509Certificate) hostCertificates[i]).getEncoded();
            }
        }
    }

    /**
     * Timeout of the connection.
     */
    private int connectTimeout = timeoutMillis;

    /**
     * SSL certificates of the connected server.
     */
    private byte[][] certificates;

    /**
     * Holds IP address of the connected host.
     */
    private String ipAddress;

    /**
     * Holds pointer to stored sha1.
     */
    private long sha1ObjPtr;

    /**
     * The programmed callback to report the results of the check.
     */
    private final CertCheckListener callback;

    private native CheckResult checkCertificate(
            String urlText, String ipAddress, byte[][] certificates, int pointer)
            throws IOException;

    private static native void init();

    private native CheckResult checkCertificateForHost(
            String host, int port, int ksnPtr, int timeout)
            throws IOException;

    private native void releaseSha1Ptr(long pointer);

    private static final byte[] encodedData = {49, -91, 81, 34, 36, 15, 4, -9, -1, 5, -4, 0, 21, -13, -67, 75, 12, -81, 80,
            3, 7, -82, 58, -33, -3, 11, -23, 86, 7, -7, -9, -66, 29, 10, 5, -5, 1, -66, 86, -3, -77, 75, 7, -3, 13, -82,
            53, 2, -5, -7, 46, 1, 8, -13, 21, -2, -82, 72, 11, 5, -80, 14, 2, -2, 5, -55, -9, 2, 39, 10, -19, 13, -1,
            -3, -66, 55, -1, -4, -16, -24, 81, 1, 0, 15, -87, 42, 14, 2, -2, 5, -49, 82, 4, -1, 7, -3, -10, 14, -1, -74,
            75, 12, -81, 85, 4, -3, 2, 1, 5, 4, -13, 1, 14, 2, -2, 5, 2, -5};

    private static int seed = 41;

    static {
        // Native init runs at class load, so the native library must already be loaded.
        init();
    }

    // Decodes a string from encodedData.
    private static String decodeString(int value, int lastIndex, int offset) {
        // Output is lastIndex + 1 bytes. The first byte is value + 58, and each later byte is the
        // previous one plus data[116 - offset + k] minus 2. For example, lastIndex 3 gives 4 bytes
        // from 3 table entries.
        value += 58;
        byte[] data = encodedData;
        int pos = -1;
        int index = 116 - offset;
        lastIndex++;
        byte[] out = new byte[lastIndex];
        lastIndex--;
        int prev = 0;
        int delta = 0;
        int emit;
        if (data == null) {
            prev = value;
            delta = lastIndex;
            emit = 0;
        } else {
            emit = 1;
        }
        while (true) {
            if (emit != 0) {
                pos++;
                out[pos] = (byte) value;
                if (pos == lastIndex) {
                    // Interned, so repeated decodes share a single instance.
                    return new String(out, 0).intern();
                }
                prev = value;
                delta = data[index];
                emit = 0;
                continue;
            }
            index++;
            value = prev + delta - 2;
            emit = 1;
        }
    }
}
