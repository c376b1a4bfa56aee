/*
 * Wraps an HttpsURLConnection and forwards almost every call to it unchanged. It replaces each
 * occurrence of the original string with the replacement in the URL it reports and in the values
 * of the two header names held in headersToRewrite. Header lookup by name, by position and through
 * the full map all apply that same substitution. Request properties, streams, timeouts and TLS
 * details pass straight through. The superclass is built only so the type fits, and all connection
 * state lives in the delegate.
 */
package com.norsavia.secureconnection;

import com.dorrarex.components.utils.annotations.NotObfuscated;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

@NotObfuscated
final class HttpsUrlConnectionWrapper extends HttpsURLConnection {

    /**
     * Receives every call, so settings made through the wrapper affect the real connection.
     */
    private final HttpsURLConnection delegate;
    private final String replacement;
    /**
     * String.replace swaps every literal occurrence, with no pattern matching, so all matches in a
     * value change.
     */
    private final String original;
    private static final byte[] cipherBytes = {104,-66,81,15,16,3,10,-11,13,10,-67,67,7,-8,2,23,-7,10,3,7,-8,2,23,-7,10,3};
    private static int cipherKey = 156;
    /**
     * Fixed-size list filled once at class load; contains compares with equals, so a name that
     * differs only in letter case is not rewritten.
     */
    private static final List<String> headersToRewrite;
    static {
        headersToRewrite = Arrays.asList(decodeString(-cipherBytes[13], 0, 0 | 0x32).intern(),decodeString(0, 1, 1 | 0x28).intern());
    }

    public HttpsUrlConnectionWrapper(
            final HttpsURLConnection delegate,
            final String replacement,
            final String original) {
        // Only seeds the inherited URL field; getURL is overridden, so callers never see this
        // unrewritten value through it.
        super(delegate.getURL());
        this.delegate = delegate;
        this.replacement = replacement;
        this.original = original;
    }

    @Override
    public String getCipherSuite() {
        return delegate.getCipherSuite();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return delegate.getLocalCertificates();
    }

    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        return delegate.getServerCertificates();
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        return delegate.getPeerPrincipal();
    }

    @Override
    public Principal getLocalPrincipal() {
        return delegate.getLocalPrincipal();
    }

    @Override
    public void setHostnameVerifier(HostnameVerifier v) {
        delegate.setHostnameVerifier(v);
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return delegate.getHostnameVerifier();
    }

    @Override
    public void setSSLSocketFactory(SSLSocketFactory sf) {
        delegate.setSSLSocketFactory(sf);
    }

    @Override
    public SSLSocketFactory getSSLSocketFactory() {
        return delegate.getSSLSocketFactory();
    }

    @Override
    public void disconnect() {
        delegate.disconnect();
    }

    @Override
    public InputStream getErrorStream() {
        return delegate.getErrorStream();
    }

    @Override
    public Permission getPermission() throws IOException {
        return delegate.getPermission();
    }

    @Override
    public String getRequestMethod() {
        return delegate.getRequestMethod();
    }

    @Override
    public int getResponseCode() throws IOException {
        return delegate.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return delegate.getResponseMessage();
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        delegate.setRequestMethod(method);
    }

    @Override
    public boolean usingProxy() {
        return delegate.usingProxy();
    }

    @Override
    public String getContentEncoding() {
        return delegate.getContentEncoding();
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return delegate.getInstanceFollowRedirects();
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        delegate.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public long getHeaderFieldDate(String field, long defaultValue) {
        return delegate.getHeaderFieldDate(field, defaultValue);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override @SuppressWarnings("deprecation")
    public void setFixedLengthStreamingMode(int contentLength) {
        // Routes through the long overload, so both variants reach the delegate's long version.
        setFixedLengthStreamingMode((long) contentLength);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        delegate.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void connect() throws IOException {
        delegate.connect();
    }

    @Override
    public boolean getAllowUserInteraction() {
        return delegate.getAllowUserInteraction();
    }

    @Override
    public Object getContent() throws IOException {
        return delegate.getContent();
    }

    @Override
    public Object getContent(Class[] types) throws IOException {
        return delegate.getContent(types);
    }

    @Override
    public int getContentLength() {
        return delegate.getContentLength();
    }

    @Override
    public String getContentType() {
        return delegate.getContentType();
    }

    @Override
    public boolean getDefaultUseCaches() {
        return delegate.getDefaultUseCaches();
    }

    @Override
    public boolean getDoInput() {
        return delegate.getDoInput();
    }

    @Override
    public boolean getDoOutput() {
        return delegate.getDoOutput();
    }

    @Override
    public String getHeaderField(int pos) {
        // The name is read at the same position as the value so that positional access follows the
        // rule used for lookup by name; a null name never matches the list.
        final String key = delegate.getHeaderFieldKey(pos);
        final String value = delegate.getHeaderField(pos);
        // Positional access gets the same rewriting as lookup by name, keyed on this position's name.
        if (value != null && headersToRewrite.contains(key)) {
            return value.replace(original, replacement);
        }
        return value;
    }

    @Override
    public String getHeaderField(String key) {
        final String value = delegate.getHeaderField(key);
        // Values of unlisted names, and absent (null) values, come back exactly as the delegate
        // returned them.
        if (value != null && headersToRewrite.contains(key)) {
            return value.replace(original, replacement);
        }
        return value;
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        // Only the listed header names get new value lists. All other entries pass through as the
        // delegate returned them, in a copy, since the delegate's map may be unmodifiable.
        final Map<String, List<String>> headerFields = new LinkedHashMap<>(delegate.getHeaderFields());
        // The copy is a LinkedHashMap, so containsKey here matches names exactly, whatever case
        // rules the delegate's map used.
        for (final String key : headersToRewrite) {
            if (headerFields.containsKey(key)) {
                final List<String> headerValues = headerFields.get(key);
                final List<String> newValues = new ArrayList<>();
                for (String headerValue: headerValues) {
                    newValues.add(headerValue.replace(original, replacement));
                }
                // Putting to an existing key keeps its place in the LinkedHashMap, so header order
                // is preserved.
                headerFields.put(key, newValues);
            }
        }
        return headerFields;
    }

    @Override
    public void addRequestProperty(String field, String newValue) {
        delegate.addRequestProperty(field, newValue);
    }

    @Override
    public URL getURL() {
        try {
            // For example, with original "alpha" and replacement "beta", a URL string that
            // contains "alpha" twice is rebuilt with "beta" in both places.
            return new URL(delegate.getURL().toString().replace(original, replacement));
        } catch (MalformedURLException e) {
            // If the rewritten text is no longer a valid URL, the delegate's unrewritten URL is
            // returned instead.
            return delegate.getURL();
        }
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return delegate.getRequestProperties();
    }

    @Override
    public String getRequestProperty(String field) {
        return delegate.getRequestProperty(field);
    }

    /**
     * Unlike getHeaderField, this reads the raw value from the delegate with no substitution;
     * getHeaderFieldDate behaves the same way.
     */
    @Override
    public int getHeaderFieldInt(String name, int Default) {
        return delegate.getHeaderFieldInt(name, Default);
    }

    @Override
    public String getHeaderFieldKey(int position) {
        // Names come back unchanged; only values are rewritten.
        return delegate.getHeaderFieldKey(position);
    }

    @Override
    public long getIfModifiedSince() {
        return delegate.getIfModifiedSince();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return delegate.getInputStream();
    }

    @Override
    public long getLastModified() {
        return delegate.getLastModified();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return delegate.getOutputStream();
    }

    @Override
    public boolean getUseCaches() {
        return delegate.getUseCaches();
    }

    @Override
    public void setAllowUserInteraction(boolean newValue) {
        delegate.setAllowUserInteraction(newValue);
    }

    @Override
    public void setDefaultUseCaches(boolean newValue) {
        delegate.setDefaultUseCaches(newValue);
    }

    @Override
    public void setDoInput(boolean newValue) {
        delegate.setDoInput(newValue);
    }

    @Override
    public void setDoOutput(boolean newValue) {
        delegate.setDoOutput(newValue);
    }

    @Override
    public void setIfModifiedSince(long newValue) {
        delegate.setIfModifiedSince(newValue);
    }

    @Override
    public void setRequestProperty(String field, String newValue) {
        delegate.setRequestProperty(field, newValue);
    }

    @Override
    public void setUseCaches(boolean newValue) {
        delegate.setUseCaches(newValue);
    }

    @Override
    public void setConnectTimeout(int millis) {
        delegate.setConnectTimeout(millis);
    }

    @Override
    public int getConnectTimeout() {
        return delegate.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int millis) {
        delegate.setReadTimeout(millis);
    }

    @Override
    public int getReadTimeout() {
        return delegate.getReadTimeout();
    }

    @Override
    public String toString() {
        // Uses getURL, so the rewritten URL appears after the delegate's class name and a decoded
        // string.
        return delegate.getClass().getName() + decodeString(cipherBytes[3], 0, 0).intern() + getURL().toString();
    }

    // Decodes an obfuscated string from cipherBytes.
    static private String decodeString(int lengthSeed, int positionSeed, int value)
    {
        // The first byte is the value argument + 58, and the output length is 16 - lengthSeed.
        // Each later byte is the previous byte plus a table entry minus 4. Reads start at 19 - 15
        // * positionSeed and advance one entry per byte.
        value += 58;
        int position = 19 - 15 * positionSeed;
        int index = 0;
        int last = 16 - lengthSeed;
        byte[] cipher = cipherBytes;
        byte[] array = new byte[last];
        last--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (cipher == null) {
            previous = last;
            delta = value;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                array[index] = (byte) value;
                if (index == last) {
                    return new String(array, 0);
                }
                index++;
                previous = value;
                delta = cipher[position];
                emit = false;
                continue;
            }
            position++;
            value = previous + delta - 4;
            emit = true;
        }
    }
}
