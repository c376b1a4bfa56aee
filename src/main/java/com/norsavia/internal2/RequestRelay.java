/*
 * Relays one ordinary request: it writes the request upstream, parses the reply as a
 * FilteredResponse, edits its headers, then writes it to the client. The edits must happen before
 * writeTo, because FilteredResponse writes the head before any body bytes.
 */
package com.norsavia.internal2;

import com.dorrarex.components.webfilter.Request;

import java.io.IOException;

final class RequestRelay {

    static void relayRequest(Request request, StreamPair clientStreams, StreamPair upstreamStreams) throws IOException {
        DebugLog.verbose(decodeText(encodedData[7], encodedData[14], encodedData[4]));
        request.writeTo(upstreamStreams.getOutput());
        DebugLog.verbose(decodeText(encodedData[23], encodedData[0], encodedData[47]));
        FilteredResponse upstreamResponse = new FilteredResponse(upstreamStreams.getInput(), request);

        // The same decoded header name is always removed here and may be added back below with a
        // new value.
        upstreamResponse.getHeaders().removeHeader(decodeText(-encodedData[44], 33, -encodedData[19]));

        if (!upstreamResponse.isChunked()) {
            // Applies only to non-chunked responses that lack the header checked here and for
            // which usesCloseDelimitedBody is true. In that case the header is added and
            // keep-alive is disabled on the request.
            if (!upstreamResponse.getHeaders().containsHeader(decodeText(-encodedData[44], -encodedData[44], encodedData[16])) && upstreamResponse.usesCloseDelimitedBody()) {
                upstreamResponse.getHeaders().addHeader(decodeText(-encodedData[44], 33, -encodedData[19]), decodeText(-encodedData[44], -encodedData[44] | 0xD, encodedData[7]));
                ((HttpMessage) request).disableKeepAlive();
            }
        }

        upstreamResponse.writeTo(clientStreams.getOutput());
    }

    private final static byte[] encodedData = {42, 110, -49, -50, 13, 4, -15, 0, 0, -12, -76, 77, -18, 7, -1, -21, 9, -4, -75, -5, -5, 39, -6, 1, -20, 4, 1, -76, 26, 20, 4, -12, 8, -17, 36, -2, -1, -19, 39, -6, -5, -14, -7, 12, -16, 1, -6, 14, -9, -2, 0, 0, -12, -76, 77, -18, 9, -8, -6, -6, 0, -19, -60, -5, -5};
    private static int chunkLimit = 91;

    // Decodes an obfuscated string from the table above.
    private static String decodeText(int value, int index, int length) {
        byte[] encoded = encodedData;
        int pos = 0;
        value = 83 - value;
        length += 5;
        index += 4;
        byte[] decoded = new byte[length];
        length--;
        while (true) {
            index++;
            decoded[pos] = (byte) value;
            if (pos == length) {
                return new String(decoded, 0).intern();
            }
            pos++;
            value = value + encoded[index] + 5;
        }
    }


}
