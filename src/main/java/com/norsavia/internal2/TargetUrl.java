/*
 * Parses a request target into a URL and exposes its host, port, file, the text after the
 * separator, and a numeric protocol id. The constructor runs parseUrl, which adds a default scheme
 * when the string has no separator, parses the URL, and then sets the port and protocol id from a
 * fixed set of known protocols. Equality and hash use the string as rewritten by parseUrl, so two
 * inputs that differ only by the added scheme compare equal.
 */
package com.norsavia.internal2;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public class TargetUrl {

    /**
     * Not final because parseUrl may prepend a scheme to it during construction.
     */
    private String urlString;
    private final URL url;
    private String host;
    /**
     * Holds everything after the first separator, host included, or the whole input when there is
     * no separator.
     */
    private String path;
    private int protocolId = 0;
    private String file;
    private int port;
    
    private static final byte[] encodedTable = { 
    	48, -95, 22, -80, -3, -3, 7, -12, 1, -6, 15, -9, -6, -12, 0, 4, -12, 0, 4, -3, -14, 4, 11, 0 
    }; 
    private static int bias = 243; 
       
    // Decodes an obfuscated string from the byte table.
    private static String decodeString(int valueKey, int indexKey, int lengthKey) { 
        byte[] table = encodedTable;
        // Starts at valueKey + 47 and makes 7 - lengthKey bytes, each later one the previous byte
        // minus table[22 - indexKey] and the entries that follow, interned on return.
        int index = 22 - indexKey;
        int value = valueKey + 47;
        int length = 7 - lengthKey;
        byte[] result = new byte[length];
        int pos = 0;
        while (true) {
            result[pos] = (byte) value;
            if (++pos == length) {
                return new String(result, 0).intern();
            }
            value -= table[index];
            index++;
        }
    }


    public TargetUrl(String url) throws URISyntaxException, MalformedURLException {
        this.urlString = url;
        this.url = parseUrl();
    }

    public URL getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public int getProtocolId() {
        return protocolId;
    }

    public int getPort() {
        return port;
    }

    public String getHost() {
        return host;
    }

    public String getFile() {
        return file;
    }

    @Override
    public String toString() {
        return urlString;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;

        if (!(other instanceof TargetUrl))
            return false;
        return urlString.equals(((TargetUrl) other).urlString);
    }

    @Override
    public int hashCode() {
        return urlString.hashCode();
    }

    private URL parseUrl() throws URISyntaxException, MalformedURLException {
        // Without the separator the input is taken as a bare target and gets a scheme prefix,
        // which is the same decoded string that the first protocol branch compares against.
        if (!urlString.contains(decodeString(encodedTable[22], encodedTable[14], encodedTable[15]))) {
            this.path = urlString;
            urlString = decodeString(57, -encodedTable[11], -encodedTable[4])
            					+ decodeString(encodedTable[22], encodedTable[14], encodedTable[15]) + urlString;
        } else {
            // Only the first separator counts; path starts right after it.
            path = urlString.substring(urlString.indexOf(decodeString(encodedTable[22], encodedTable[14], encodedTable[15]))
            						+ decodeString(encodedTable[22], encodedTable[14], encodedTable[15]).length());
        }
        // The URL constructor throws MalformedURLException for a protocol it does not know.
        URL url = new URL(urlString);
        applyProtocolDefaults(url);
        host = url.getHost();
        file = url.getFile();
        // A URL with no path or query has an empty file, which is swapped for a decoded default so
        // that origin-form request lines always carry a target.
        if (file.isEmpty()) {
            file = decodeString(encodedTable[14], encodedTable[10], -encodedTable[9]);
        }
        return url;
    }

    /**
     * A protocol outside the four known names leaves protocolId at 0 and port as the URL gave it,
     * which is -1 when none is written.
     */
    private void applyProtocolDefaults(URL url) {
        // URL reports -1 when no port is written, so each branch below puts in its default only
        // then.
        port = url.getPort();
        String protocol = url.getProtocol();
        // For example, a bare input such as "host/page" had the same scheme prepended in parseUrl,
        // so it lands here with protocolId 1 and port 80 unless a port was given.
        if (protocol.equalsIgnoreCase(decodeString(57, -encodedTable[11], -encodedTable[4]))) {
            protocolId = 1;
            if (port <= 0)
                port = 80;
        } else if (protocol.equalsIgnoreCase(decodeString(57, -encodedTable[9], -encodedTable[9] - 4))) {
            protocolId = 2;
            if (port <= 0)
                port = 443;
        } else if (protocol.equalsIgnoreCase(decodeString(55, 55 & 10, encodedTable[15]))) {
            protocolId = 3;
            if (port <= 0)
                port = 21;
        } else if (protocol.equalsIgnoreCase(decodeString(55, 55 & 90, -encodedTable[4]))
                || protocol.equalsIgnoreCase(decodeString(52, encodedTable[10], encodedTable[14]))) {
        		// Two protocol names share id 5, and their default port stays 0.
        		protocolId = 5;
        		if (port <= 0)
        			port = 0;
        }
    }
}
