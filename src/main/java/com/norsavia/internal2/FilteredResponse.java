/*
 * Reads an upstream HTTP response through HttpMessage and writes it back out to an OutputStream,
 * rebuilding the body framing as it goes. The constructor parses the integer from the status line
 * once and keeps it in contentLength, which usesCloseDelimitedBody then tests. writeTo lets the
 * superclass write the head first. For the body it does one of three things: re-emits a chunked
 * body chunk by chunk, copies a fixed count of bytes, or copies until end of stream. Every path
 * reads from the same getBodyStream source.
 */
package com.norsavia.internal2;

import com.dorrarex.components.webfilter.Request;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

class FilteredResponse extends HttpMessage {

    FilteredResponse(InputStream responseStream, Request request) throws IOException {
        super(responseStream);
        // Rejected up front because usesCloseDelimitedBody dereferences request later, where a
        // null would fail far from its cause.
        if (request == null) {
            throw new NullPointerException();
        }

        this.request = request;

        // A status line that cannot be parsed leaves 0 here instead of throwing, so the object is
        // still built.
        contentLength = parseContentLength();
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);

        if (isChunked()) {
            InputStream in = getBodyStream();

            // A size of 0 ends the loop before any data is copied, and the trailer section
            // follows.
            int chunkSize = readChunkSize(out);
            while (chunkSize > 0) {
                StreamUtils2.copyLimited(in, out, chunkSize);

                // Consume the line ending after the chunk data
                StreamUtils2.readLine(in);
                // The client always gets crlf after each chunk, whatever line ending upstream
                // used.
                out.write(crlf);

                chunkSize = readChunkSize(out);
            }

            // After the zero-size chunk, trailer lines are parsed as a HeaderMap and written back
            // with its terminating blank line.
            HeaderMap trailers = new HeaderMap(in);
            trailers.writeTo(out);
        } else if (usesCloseDelimitedBody()) {
            // bodySize comes from getStatusCode. A positive value copies exactly that many bytes,
            // a negative value copies until end of stream, and 0 writes no body. For example, 512
            // copies 512 bytes and stops.
            int bodySize = getStatusCode();
            if (bodySize > 0) {
                InputStream in = getBodyStream();
                StreamUtils2.copyLimited(in, out, getStatusCode());
            } else if (bodySize != 0) {
                InputStream in = getBodyStream();
                StreamUtils2.copy(in, out);
            }
        }
    }

    /**
     * Returns false for HEAD requests and when contentLength is 100 to 199, 204 or 304, and true
     * otherwise. For example, 200 gives true and 150 gives false.
     */
    boolean usesCloseDelimitedBody() {
        return request.getMethod() != Request.Method.HEAD &&
                (!(contentLength >= 100 && contentLength < 200)) && (contentLength != 204) && (contentLength != 304);
    }

    /**
     * Splits getStatusLine on a separator from decodeText and parses the second component. A null
     * line, a missing component or non-numeric text is a RuntimeException, which is logged and
     * gives 0.
     */
    private int parseContentLength() {
        int contentLength = 0;
        try {
            String statusLine = getStatusLine();
            String[] statusLineComponents = statusLine.split(decodeText(encodedBytes[12] + 1, -encodedBytes[12], -encodedBytes[12] - 1).intern());
            String responseCode = statusLineComponents[1];
            contentLength = Integer.parseInt(responseCode);
        } catch (RuntimeException e) {
            DebugLog.logException(e);
        }
        return contentLength;
    }

    /**
     * Reads one body line, trims it, parses it as hexadecimal and writes it back in normalised
     * form. For example, " 1A " gives 26 and writes "1a" plus crlf. Any parse failure, including a
     * null line, becomes an IOException with a decoded message.
     */
    private int readChunkSize(OutputStream out) throws IOException {
        InputStream in = getBodyStream();
        String chunkLine = StreamUtils2.readLine(in);
        try {
            int chunkSize = Integer.parseInt(chunkLine.trim(), 16);
            out.write( Integer.toHexString(chunkSize).getBytes(Charset.defaultCharset()) );
            out.write(crlf);
            return chunkSize;
        } catch (Exception e) {
            throw new IOException(decodeText(encodedBytes[12] + 1, encodedBytes[12] + 1, -encodedBytes[12]).intern());
        }
    }

    private final Request request;
    private final int contentLength;

    private final static byte[] encodedBytes = {4, 66, -93, 114, -33, -4, 25, -7, 7, 9, 72, -63, -1, -9, 11, 7, 79, -79, 14, -13, 25};
    private static int threshold = 79;

    // Decodes an obfuscated string from the table above.
    private static String decodeText(int index, int length, int value) {
        byte[] encoded = encodedBytes;
        value = 41 * value;
        value += 32;
        int pos = -1;
        length = 18 - 17 * length;
        index = 2 * index;
        index += 4;
        byte[] decoded = new byte[length];
        length--;
        while (true) {
            pos++;
            decoded[pos] = (byte) value;
            if (pos == length) {
                return new String(decoded, 0);
            }
            value = value - encoded[index] + 4;
            index++;
        }
    }


}
