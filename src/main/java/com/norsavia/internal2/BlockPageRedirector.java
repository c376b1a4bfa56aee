/*
 * Serves a block page handshake. filterStream rewrites a page so each marker becomes a fresh UUID
 * token held in a static set, and a later JSON body carrying one of those tokens is turned into an
 * Intent and started with the instance's Context. That body arrives either as a POST to the
 * blockHost path through handleRequest or through handleResponseBody. launchBlockPage is the
 * shared step: it needs a pending token and removes it after a successful start, so each token
 * launches at most once. The token set is static and shared by every instance.
 */
package com.norsavia.internal2;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dorrarex.components.utils.HashUtils;
import com.dorrarex.components.webfilter.Request;
import com.dorrarex.components.webfilter.Request.Method;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BlockPageRedirector implements Disposable {
    private static final byte[] encodedTable = {115, -75, -115, 114, 14, -5, 6, -6, -16, 11, -21, 0, 0, 15, -13, 11, -15, 9,
            3, -28, 13, -15, 10, -10, 85, -52, -7, 25, -13, -7, -6, -8, 7, 45, -4, 17, -17, 0, 6, 1, 5, 1, -2, -33, 49,
            -23, 7, 7, -4, -12, 4, -3, 10, -2, -6, -35, 0, -5, 1, -19, 19, -7, -2, -18, 39, 35, 4, -17, 11, -6, -15, 9,
            -78, 49, 16, 11, 2, -19, 11, -84, 35, 43, -2, -5, 1, 10, -2, -6, -35, 0, -5, 1, -19, 16, -4, -2, -18, 45,
            -6, -17, 4, -4, -8, 20, -5, -11, 0, 15, -13, 4, -3, -11, -17, 14, -5, 6, -6, -16, 11, -21, 15, -17, 0, 6,
            -12, 4, -4, -8, 13, -15, 10, -10, -5, -8, -7, -13, 18, -9, -13, 3, -11, 5, 4, -13, 4, 10};
    private static int seed = 123;

    /**
     * Insertion order lets rememberToken evict the oldest token first.
     */
    private static final LinkedHashSet<String> pendingTokens = new LinkedHashSet();
    /**
     * Computed once at class load as the hex form of a digest over two decoded strings;
     * encodedTable and seed must stay declared above it, since static initializers run in textual
     * order.
     */
    public static final String blockHost = StringUtils.toHex(HashUtils.digestString(
            decodeString(encodedTable[22], encodedTable[22] | 0x54, seed >>> 1),
            decodeString(encodedTable[39], seed & 0x1c, seed & 0xad)));
    private final Context context;

    /**
     * Returns true only when the body parses, its token is pending, the category, action and extra
     * value are non-empty and startActivity returns; any missing required key, flags included,
     * throws JSONException and gives false.
     */
    private boolean launchBlockPage(String body) {
        try {
            JSONObject json = new JSONObject(body);
            String token = json.getString(decodeString(encodedTable[11], encodedTable[39], encodedTable[39] | 68));
            // Unknown or already used tokens are rejected before any other field is read.
            if (!pendingTokens.contains(token)) {
                return false;
            }
            String category = json.getString(decodeString(encodedTable[6], (byte) 101, (byte) 63));
            byte b = encodedTable[50];
            String action = json.getString(decodeString(b, (byte) (25 | b), (byte) (b | 57)));
            String extraValue = json.getString(decodeString(encodedTable[6], (byte) (encodedTable[65] + 1), (byte) 76));
            byte flagsStart = encodedTable[22];
            byte flagsOffset = encodedTable[11];
            int flags = json.getInt(decodeString(flagsStart, flagsOffset, flagsOffset | 72));
            if (TextUtils.isEmpty(category) || TextUtils.isEmpty(action) || TextUtils.isEmpty(extraValue)) {
                return false;
            }
            Intent intent = new Intent(action);
            intent.addCategory(category);
            intent.putExtra(decodeString(encodedTable[39], encodedTable[18], (byte) (seed & 469)), extraValue);
            byte first = encodedTable[136];
            // The two optional keys are copied as extras only when present and non-empty; each
            // uses the same decoded name for the JSON key and for the extra.
            if (json.has(decodeString(first, first + 4, (first + 4) | 40))) {
                byte second = encodedTable[136];
                String optionalValue = json.getString(decodeString(second, second + 4, (second + 4) | 40));
                if (!TextUtils.isEmpty(optionalValue)) {
                    byte third = encodedTable[136];
                    intent.putExtra(decodeString(third, third + 4, (third + 4) | 40), optionalValue);
                }
            }
            if (json.has(decodeString(encodedTable[60], 131, 62))) {
                String optionalValue = json.getString(decodeString(encodedTable[60], 131, 62));
                if (!TextUtils.isEmpty(optionalValue)) {
                    intent.putExtra(decodeString(encodedTable[60], 131, 62), optionalValue);
                }
            }
            intent.setFlags(flags);
            this.context.startActivity(intent);
            // Exceptions from startActivity are not caught here and reach the caller, and the
            // token then stays pending.
            pendingTokens.remove(token);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the whole stream into memory, decodes it with the platform default charset and passes
     * it to launchBlockPage; a read failure gives false.
     */
    public boolean handleResponseBody(InputStream inputStream) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            StreamUtils2.copy(inputStream, byteArrayOutputStream);
            return launchBlockPage(new String(byteArrayOutputStream.toByteArray(), Charset.defaultCharset()));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public BlockPageRedirector(Context context) {
        this.context = context;
    }

    /**
     * Returns 2 without writing unless the request is a POST whose path, minus its first
     * character, equals blockHost ignoring case. Otherwise it writes one of two decoded replies,
     * chosen by whether launchBlockPage succeeded, and returns 1 even if the write failed.
     */
    @Override
    public int handleRequest(Request request, OutputStream outputStream) {
        String file = request.getUri().getFile();
        // substring(1) drops the leading slash, and the isEmpty test keeps it from running on an
        // empty path.
        if (request.getMethod() != Method.POST || TextUtils.isEmpty(file) || !file.substring(1).equalsIgnoreCase(blockHost)) {
            return 2;
        }
        try {
            String response;
            if (launchBlockPage(new String(request.usesCloseDelimitedBody(), Charset.defaultCharset()))) {
                response = decodeString(encodedTable[20], seed & 0xb6, encodedTable[65] + 1);
            } else {
                response = decodeString(seed & 0xa0, seed & 0x1d7, encodedTable[65] + 1);
            }
            outputStream.write(response.getBytes(Charset.defaultCharset()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * Copies the page line by line, replacing every token marker on a line with one fresh token
     * that is remembered for launchBlockPage. readLine drops line terminators, so a newline is
     * written between lines.
     */
    static InputStream filterStream(InputStream inputStream) {
        ByteArrayOutputStream outputStream = null;
        BufferedReader bufferedReader = null;
        try {
            outputStream = new ByteArrayOutputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charset.defaultCharset()));
            String readLine;
            String separator = "";
            while ((readLine = bufferedReader.readLine()) != null) {
                // Every token marker in the page gets a fresh, remembered token.
                byte marker = encodedTable[17];
                // readLine strips both \n and \r\n, so the copy always uses \n and has no trailing
                // newline.
                if (readLine.indexOf(decodeString(marker, marker | 0x66, encodedTable[11])) != -1) {
                    String newToken = newToken();
                    rememberToken(newToken);
                    byte b = encodedTable[17];
                    readLine = readLine.replace(decodeString(b, (byte) (b | 102), encodedTable[11]), newToken);
                }
                outputStream.write((separator + readLine).getBytes(Charset.defaultCharset()));
                separator = "\n";
            }
            return new ByteArrayInputStream(outputStream.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            return inputStream;
        } finally {
            StreamUtils.closeQuietly(bufferedReader);
            StreamUtils.closeQuietly(outputStream);
        }
    }

    // Keeps only the ten most recent tokens.
    private static void rememberToken(String token) {
        // A LinkedHashSet ignores duplicates, so the size grows only for new tokens. Example: with
        // ten stored, an eleventh makes the size 11, the excess is 1, and the loop removes the
        // first, oldest entry and stops.
        pendingTokens.add(token);
        if (pendingTokens.size() > 10) {
            int size = pendingTokens.size() - 10;
            Iterator it = pendingTokens.iterator();
            while (true) {
                it.next();
                it.remove();
                size--;
                if (size <= 0 || !it.hasNext()) {
                    return;
                }
            }
        }
    }

    private static String newToken() {
        return UUID.randomUUID().toString();
    }

    // Decodes a string from the delta-encoded table.
    private static String decodeString(int length, int offset, int value) {
        // The output has length+2 characters; the first is value+36, and each following one is the
        // previous plus the next table byte plus 2, read from index 135-offset onward; results are
        // interned.
        value += 36;
        byte[] table = encodedTable;
        length += 2;
        int pos = 0;
        int index = 134 - offset;
        byte[] out = new byte[length];
        int last = length - 1;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (table == null) {
            previous = last;
            delta = index;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                index++;
                out[pos] = (byte) value;
                if (pos == last) {
                    return new String(out, 0).intern();
                }
                pos++;
                previous = value;
                delta = table[index];
                emit = false;
                continue;
            }
            value = previous + delta + 2;
            emit = true;
        }
    }
}
