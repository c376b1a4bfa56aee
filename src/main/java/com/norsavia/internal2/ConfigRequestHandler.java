/*
 * Handles one request method on one URI prefix, where both are decoded from `lookupTable` and the
 * prefix ends in a hex-encoded digest of two more decoded strings. A matching request first
 * notifies the optional listener through `onDeactivate`. It then gets a 400 response whose body is
 * `content`, or a decoded default text when that is empty, with a decoded content type.
 * `LocalHttpServer` registers this handler under `getPathPrefix()`, so the registered pattern and
 * the prefix checked in `handle` come from the same method.
 */
package com.norsavia.internal2;

import android.text.TextUtils;

import com.dorrarex.components.utils.HashUtils;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.RequestLine;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class ConfigRequestHandler implements HttpRequestHandler {
    /**
     * Read only by `decodeString` as a chain of running differences, so changing any entry changes
     * every decoded string whose walk passes over it.
     */
    private static final byte[] lookupTable = new byte[]{11, -32, -122, -8, -44, -12, 7, 1, 46, 2, -55, 16, -15, 9, -7, -4, 84, -84, -5, 9, 11, 40, 22, -77, 15, -19, 4, 69, -59, 9, -21, 21, -18, 16, -15, 9, -7, -4, 77, -23, -57, 14, -5, 10, -11, -8, 73, -53, -9, -3, -4, 14, 61, -1, -18, -1, 13, -68, 16, -15, 9, -7, -4, 54, 2, -38, -13, 11, -21, 59, 2, -40, -5, -13, 86, -83, -1, -5, 13, 7, 40, 27, -82, 15, -19, 4, 71, -52, -11, 3, 2, -7, 52, -41, -2, -9, -6, 15, -13, 55, 25, -28, 2, -44, 55, -13, -20, -19, -14, -1, 5, -3, 13, 69, -67, -5, -7, 2, 8, 69, -66, -16, 3, -8, 4, 14, -13, 82, -80, -2, 3, -5, 15, 2, -17, 11, -6, 1, 78, -83, 14, -15, 0, 11, -5, 7, -12, 69, -14, 13, -57, 55, -13, 2, -45, -5, -2, -5, 1, 84, -79, 1, 43, -41, 3, 6, -8, 46, 27, -85, 14, -5, 10, -11, -8, 73, -53, -9, -3, -4, 14, 61, -1, 7, 2, -84, -5, 9, 11, 40, 27, -64, -19, 1, 0, 5, 1, 76, 2, -83, -1, -5, 13, 7, 40, 27, -85, 14, 5, -16, 12, 46, 4, 6, 11, -22, 27, -72, 3, -4, 2, -1, -12, 58, 4, 2, -60, -8, 61, 25, 2, -86, 21, -11, -9, 16, 40, 27, -33, -41, -3, -4, 14, 67, -13, -15, 2, 13, -53, -5, -13, 56, 2, 13, -51, -13, 11, -21, 59, 2, 13, -57, -12, 7, 1, 46, 2, -15, -27, 3, 1, 7, 71, -82, 13, -12, -4, 16, -14, -1, 84, -85, 3, 9, 47, 26, 15, -19, 4, 69, -57, -12, 7, 1, 9, 15, 10, -21, 3, 15, -7, 62, -54, 2, -11, 0, 10, 1, -2, -8, 62, -64, 12, -17, 7, 6, -13};
    private static int spareValue = 79;

    /**
     * Computed once at class initialization. Static initializers run in textual order, so
     * `lookupTable` must stay declared above this field or `decodeString` would read a null table.
     */
    private static final String suffix = StringUtils.toHex(
            HashUtils.digestString(decodeString(291, 241, -(int) lookupTable[226]),
                    decodeString(289, 259 + 1, 30)));
    /**
     * Optional; `handle` skips the callback while it is null.
     */
    private RequestListener listener;
    private String content;

    /**
     * Decodes the leading part on every call but reuses the cached digest `suffix`.
     */
    public static String getPathPrefix() {
        return decodeString(261, 261 + 1, (int) lookupTable[142])
                + suffix;
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

    public void handle(HttpRequest request, HttpResponse response,
                       HttpContext context) throws HttpException, IOException {
        RequestLine requestLine = request.getRequestLine();
        // The method name is compared case-insensitively. Requests with any other method return
        // without touching the response.
        if (decodeString(261, 261 - 1, (int) lookupTable[100] - 1).equalsIgnoreCase(
                requestLine.getMethod())) {
            String uri = request.getRequestLine().getUri();
            // Throws instead of answering; `LocalHttpServer.run` catches any exception from
            // request handling and keeps accepting.
            if (!uri.startsWith(getPathPrefix())) {
                throw new IllegalArgumentException(decodeString(263, 244, (int) lookupTable[21]) + uri);
            }
            // The listener is notified before the body is built, so it runs even if building the
            // response fails.
            if (listener != null) {
                listener.onDeactivate();
            }
            String mimeType = decodeString(281, 254, (int) lookupTable[27]);
            String template;
            // `TextUtils.isEmpty` treats null and "" alike, so either one selects the decoded
            // default text.
            if (TextUtils.isEmpty(content)) {
                template = decodeString((int) lookupTable[53], (int) lookupTable[142], (int) lookupTable[56]);
            } else {
                template = content;
            }

            // `StringContentProducer` writes the text only when the entity is sent.
            EntityTemplate body = new EntityTemplate(
                    new StringContentProducer(template));
            body.setContentType(mimeType);
            response.setEntity(body);
            // The status is 400 even though a body is attached.
            response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
        }
    }

    // Rebuilds an obfuscated string by walking the lookup table as a chain of differences
    private static String decodeString(int firstIndex, int secondIndex, int thirdIndex) {
        // The first byte is `thirdIndex` + 47. Each later byte subtracts the table entry at the
        // advancing `firstIndex`. For example, with `firstIndex` 261 and `secondIndex` 260 the
        // array holds 3 bytes, and the loop reads `table[266]` and `table[267]` before returning.
        final byte[] table = lookupTable;
        thirdIndex += 47;
        firstIndex += 4;
        // `secondIndex` must be below 263. At 263 the array is empty and the first store throws
        // `ArrayIndexOutOfBoundsException`; above it the array size is negative.
        final byte[] array = new byte[263 - secondIndex];
        int tempIndex = 0;
        while (true) {
            firstIndex++;
            array[tempIndex++] = (byte) thirdIndex;
            if (tempIndex == array.length) {
                // The `String(byte[], int hibyte)` constructor with hibyte 0 maps each byte to a
                // char from 0 to 255. `intern` returns the canonical shared instance.
                return new String(array, 0).intern();
            }
            thirdIndex = thirdIndex - table[firstIndex];
        }
    }
}
