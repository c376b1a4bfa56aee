/*
 * Wraps a response-style HTTP message read from a stream: the constructor reads the first line,
 * then the headers, and leaves the buffered stream positioned at the body. Derived fields
 * (keep-alive, a numeric code taken from one header, chunked) are all computed from the headers
 * once, at construction. writeTo re-emits only the first line and headers, not the body.
 */
package com.norsavia.internal2;

import com.dorrarex.components.webfilter.ConnectionClosedException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class HttpMessage {

    public HttpMessage(InputStream in) throws IOException {
        // Body reads must go through this buffered stream, since it may already hold body bytes
        // read ahead while parsing the header lines.
        this.bodyStream = new BufferedInputStream(in, 1024);

        this.statusLine = StreamUtils2.readLine(bodyStream);
        // A null first line means the stream ended before any data, so it is reported as a closed
        // connection.
        if (statusLine == null) {
            throw new ConnectionClosedException();
        }
        DebugLog.verbose(statusLine);
        this.headers = new HeaderMap(bodyStream);

        // Must run after headers is set, because computeKeepAlive reads it through getHeader.
        this.keepAlive = computeKeepAlive();

        String statusString = getHeader(decodeText(-encodedText[14], encodedText[47] - 1, encodedText[47] - 1 & 91));
        // A missing header yields "" from getHeader and becomes -1; a non-numeric value throws
        // NumberFormatException.
        this.statusCode = statusString.length() > 0 ? Integer.parseInt(statusString) : -1;

        // Chunked can only be true when the code above is -1.
        this.chunked = this.statusCode == -1
                && getHeader(decodeText(encodedText[11] - 1, encodedText[11] - 1 | 71, 49)).equalsIgnoreCase(decodeText(-encodedText[8], 86, encodedText[47]));
    }

    public String getStatusLine() {
        return statusLine;
    }

    public InputStream getBodyStream() {
        return bodyStream;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    void disableKeepAlive() {
        this.keepAlive = false;
    }

    public int getStatusCode() {
        return statusCode;
    }

    boolean isChunked() {
        return chunked;
    }

    /**
     * True unless either of two headers matches the same text, ignoring case; absent headers read
     * as "" here.
     */
    private boolean computeKeepAlive() {
        return !getHeader(decodeText(-encodedText[35], encodedText[47] - 1, encodedText[11] - 1)).equalsIgnoreCase(decodeText(limit & 0xf, encodedText[47] - 1, -encodedText[20])) &&
                !getHeader(decodeText(encodedText[11], encodedText[11] | 66, -encodedText[37]) ).equalsIgnoreCase(decodeText(limit & 0xf, encodedText[47] - 1, -encodedText[20]));
    }

    public HeaderMap getHeaders() {
        return headers;
    }

    /**
     * Never returns null: an absent header gives "".
     */
    public String getHeader(String name) {
        if (headers.containsHeader(name)) {
            return headers.getHeaderValue(name);
        } else {
            return "";
        }
    }

    public void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream pre = new ByteArrayOutputStream();
        pre.write(statusLine.getBytes(Charset.defaultCharset()));
        pre.write(crlf);
        headers.writeTo(pre);
        out.write(pre.toByteArray());
        out.flush();
    }

    private final String statusLine;
    private final HeaderMap headers;
    private final InputStream bodyStream;
    private boolean keepAlive;
    private final int statusCode;
    private final boolean chunked;

    private final static byte[] encodedText = {73, 96, -70, 95, -21, -29, -9, -13, -10, -15, -46, 1, -29, -21, -3, -15, -29, 53, -40, -57, -5, -28, -5, -21, -21, -9, -50, -13, -25, -17, 60, -38, -60, -15, -16, -7, -14, -33, -5, -22, -15, -60, -15, -22, -1, -25, -22, 55, -47, -41, -25, -9, -29, -4, -57, -19, -20, -2, -13, -60, -15, -16, -7, -14, -33, -5, -22, -15};
    private static int limit = 188;

    /**
     * Works only because encodedText is initialised earlier in textual order.
     */
    public static final byte[] crlf = decodeText(-encodedText[9], encodedText[11] - 1, encodedText[11]).getBytes(Charset.defaultCharset());

    // Decodes an obfuscated string from the table above.
    private static String decodeText(int length, int value, int index) {
        byte[] encoded = encodedText;
        value += 13;
        int pos = 0;
        // Length argument L yields 17 - L characters, e.g. L = 12 gives five.
        length = 17 - length;
        index = 58 - index;
        byte[] decoded = new byte[length];
        length--;
        while (true) {
            index++;
            decoded[pos] = (byte) value;
            if (pos == length) {
                // This String constructor maps each byte to a char with high byte 0, so only
                // values 0 to 255 appear.
                return new String(decoded, 0).intern();
            }
            pos++;
            value = value - encoded[index] - 16;
        }
    }


}
