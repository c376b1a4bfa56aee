/*
 * Parses an HTTP request from a stream through HttpMessage and prepares it for forwarding. The
 * first line becomes a ProxyRequestLine, some headers may be changed, and a POST body is read
 * fully into memory. When the request is not secure, one header is removed and added back with a
 * fixed value, and another header is removed. writeTo later sends the request line, the headers
 * and the stored body, so the body has to be captured at construction time.
 */
package com.dorrarex.components.webfilter;

import com.norsavia.internal2.HttpMessage;
import com.norsavia.internal2.ProxyRequestLine;
import com.norsavia.internal2.StreamUtils2;
import com.norsavia.internal2.TargetUrl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.charset.Charset;

/**
 * Represents a HTTP request message.
 *
 */
public class Request extends HttpMessage {

    /////////////////////////////////////////////////////////////////////////
    // Fields
    /////////////////////////////////////////////////////////////////////////

    private final static byte[] emptyBody;

    /**
     * Built from the parsed first line and the secure flag; the method, the target and isSecure
     * all come from it.
     */
    private final ProxyRequestLine requestLine;
    /**
     * Holds the POST body read at construction, or the shared emptyBody for every other method.
     */
    private final byte[] body;

    private static int flags = 165;

    /** The request methods that ProxyRequestLine accepts. */
    public enum Method {
        GET, CONNECT, POST, HEAD
    }


    /////////////////////////////////////////////////////////////////////////
    // Constructors and Finalizers
    /////////////////////////////////////////////////////////////////////////


    public Request(InputStream inputStream, boolean secure) throws IOException, URISyntaxException {
        super(inputStream);
        this.requestLine = new ProxyRequestLine(super.getStatusLine(), secure);
        if (!secure) {
            // Only non-secure requests get these header changes; the same decoded name is used for
            // both the removal and the addition.
            super.getHeaders().removeHeader(decodeText(0, -decodeTable[2], decodeTable[13] - 1).intern());
            super.getHeaders().addHeader(decodeText(0, -decodeTable[2], decodeTable[13] - 1).intern(),
                    decodeText(0, decodeTable[14], decodeTable[14] - 3).intern());
            super.getHeaders().removeHeader(decodeText(flags & 3, -(flags & 3), -(flags & 3) + 1).intern());
        }

        if (requestLine.getMethod() == Method.POST) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // A positive getStatusCode() limits the copy to that many bytes, a negative one copies
            // until the stream ends, and zero leaves the body empty. For example, 12 copies at
            // most 12 bytes.
            if (super.getStatusCode() > 0) {
                StreamUtils2.copyLimited(super.getBodyStream(), baos, super.getStatusCode());
            } else if (super.getStatusCode() < 0) {
                StreamUtils2.copy(super.getBodyStream(), baos);
            }
            body = baos.toByteArray();
        } else {
            // Non-POST requests share one zero-length array, which the static block creates before
            // any instance exists.
            body = emptyBody;
        }
    }

    static {
        emptyBody = new byte[0];
    }


    /////////////////////////////////////////////////////////////////////////
    // Public methods
    /////////////////////////////////////////////////////////////////////////


    public boolean isSecure() {
        return ProxyRequestLine.isViaProxy(requestLine);
    }

    @Override
    public boolean isKeepAlive() {
        // Protocol id 5 or a CONNECT method forces false; otherwise the answer comes from
        // HttpMessage.
        boolean incompatible = getUri().getProtocolId() == 5
                || this.getMethod() == Method.CONNECT;
        return !incompatible && super.isKeepAlive();
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        // The whole message is built in memory first, so the target stream gets a single write
        // followed by a flush. The body bytes come straight after whatever getHeaders().writeTo
        // emits.
        ByteArrayOutputStream requestOut = new ByteArrayOutputStream();
        requestOut.write(requestLine.toString().getBytes(Charset.defaultCharset()));
        requestOut.write(crlf);
        getHeaders().writeTo(requestOut);
        requestOut.write(body);
        outputStream.write(requestOut.toByteArray());
        outputStream.flush();
    }

    public byte[] usesCloseDelimitedBody() {
        // Returns the stored array itself, so changes a caller makes to it show up in later
        // writeTo output.
        return body;
    }

    public Method getMethod() {
        return requestLine.getMethod();
    }

    public TargetUrl getUri() {
        return requestLine.getTarget();
    }

    private static final byte[] decodeTable = {72, -22, -18, -96, 50, 13, 25, 17, -60, 38, 60,
            15, 16, 7, 14, 33, 5, 22, 15, 57, 19, 20, 2, 60, 15, 16, 7, 14, 33, 5, 22, 15};


    // Rebuilds an encoded string: each character is derived from the previous one and a table entry.
    private static String decodeText(int seed, int tableIndex, int lengthKey) {
        int position = 0;
        byte[] table = decodeTable;
        // The output holds 16 - lengthKey bytes, and the first byte is 13 * seed + 67. The index
        // advances before each byte is stored, so the first entry read is at the passed tableIndex
        // + 5.
        int lastIndex = 16 - lengthKey;
        tableIndex += 4;
        int value = 13 * seed;
        value += 67;
        byte[] out = new byte[lastIndex];
        lastIndex--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (table == null) {
            previous = lastIndex;
            delta = value;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                tableIndex++;
                out[position] = (byte) value;
                if (position == lastIndex) {
                    return new String(out, 0);
                }
                position++;
                previous = value;
                delta = table[tableIndex];
                emit = false;
                continue;
            }
            // Each following byte is the previous value plus the entry minus 16.
            value = previous + delta - 16;
            emit = true;
        }
    }
}
