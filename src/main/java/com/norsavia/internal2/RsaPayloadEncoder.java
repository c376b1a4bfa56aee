/*
 * Packs fields read from a DeviceInfo into a little-endian binary record and appends a four-byte
 * clock stamp. It then RSA-encrypts the result with public keys loaded from the cache directory,
 * trying the longest key first. A successful encryption is wrapped as digest, key number and
 * ciphertext, then Base64-encoded with padding and prefixed; the digest alone forms the secondary
 * string. When no key loads or every key fails, the unencrypted record is Base64-encoded under
 * another prefix. All literal strings, including both regex patterns, come from decodeString
 * walking the tables deltas.
 */
package com.norsavia.internal2;

import android.text.TextUtils;

import com.dorrarex.components.updater.OpenSslUtils;
import com.dorrarex.components.utils.HashUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RsaPayloadEncoder {
    private static final String className;
    private static final Pattern tripleHexPattern;
    private static final Pattern quadShortPattern;
    private static final Comparator<OpenSslUtils.Key> KEY_LENGTH_ORDER;
    private static final byte[] tables = {15, -125, 109, 15, -10, -16, -55, 51, 7, 22,
            -75, -6, 80, -85, 50, -47, -7, 51, 7, 22, -75, -6, 80, -85, 50, -47, -7, 51, 7, 22, -75, -6, 80, -85, 50,
            -47, -7, 51, 7, 22, -75, -6, 80, -85, -6, 17, 13, -1, -11, 5, -2, -79, 72, -6, -69, 82, -12, 6, 5, -10, -9,
            -69, 65, 2, -70, 72, 4, -79, 72, 4, 5, -16, 12, 3, -22, 10, -77, 58, -44, -5, 5, 2, -1, 39, -50, -13, 65,
            18, -2, -85, 86, -23, 17, -84, 79, 1, -4, 6, -14, -6, 0, -2, -69, -55, 50, -27, -21, 24, 26, -53, 56, -55,
            -4, 11, 35, 29, -72, 72, -85, 3, -6, 50, -27, -21, 24, 26, -53, 56, -55, -4, 11, 35, 29, -70, 70, -85, 3,
            -6, 50, -27, -21, 24, 26, -53, 56, -55, -4, 11, 35, 29, -68, 68, -85, -6};

    static {
        className = RsaPayloadEncoder.class.getSimpleName();
        // Compiled once at class load. tables is declared above this block because static
        // initialisers run in source order and tables is read here.
        tripleHexPattern = Pattern.compile(RsaPayloadEncoder.decodeString(tables[100], tables[8], 99));
        byte key = tables[100];
        quadShortPattern = Pattern.compile(RsaPayloadEncoder.decodeString(key, key | 0x13, tables[63]));
        KEY_LENGTH_ORDER = new KeyLengthComparator();
    }

    private static int counter = 89;

    private RsaPayloadEncoder() {
    }

    public static EncryptionResult encryptPayload(DeviceInfo deviceInfo) {
        byte[] payload = RsaPayloadEncoder.buildPayload(deviceInfo);
        byte[] timestamp = RsaPayloadEncoder.longToBytes(System.currentTimeMillis());
        byte[] plain = RsaPayloadEncoder.concat(new byte[][]{payload, timestamp});
        byte[] encrypted = null;
        byte[] digest = null;
        OpenSslUtils.Key usedKey = null;
        // Keys are tried from the longest one down; the first that encrypts wins
        for (OpenSslUtils.Key key : RsaPayloadEncoder.loadSortedKeys(deviceInfo)) {
            // An IOException moves on to the next key. Any success breaks out with encrypted,
            // digest and usedKey all set, so usedKey is non-null whenever encrypted is.
            try {
                encrypted = OpenSslUtils.rsaPublicEncrypt(OpenSslUtils.convertKey(key.getKey()), plain);
                digest = RsaPayloadEncoder.digestWithId(encrypted, (byte) key.getNumber());
                usedKey = key;
            } catch (IOException e) {
                continue;
            }
            break;
        }
        Base64Encoder base64Encoder = new Base64Encoder();
        if (encrypted != null) {
            // Message layout is 15 digest bytes, one byte for the key number, then the ciphertext.
            // Key numbers above 127 wrap when cast to byte.
            byte[] message = RsaPayloadEncoder.concat(new byte[][]{digest, {(byte) usedKey.getNumber()}, encrypted});
            String primary = RsaPayloadEncoder.decodeString(tables[115] + 1, tables[77], tables[63])
                    + new String(base64Encoder.encode(message, true), Charset.defaultCharset());
            // Built from the same prefix seeds as the primary string, but it carries only the
            // digest.
            String secondary = RsaPayloadEncoder.decodeString(tables[115] + 1, tables[77], tables[63])
                    + new String(base64Encoder.encode(digest, true), Charset.defaultCharset());
            return new EncryptionResult(primary, secondary, null);
        }
        // The fallback encodes the payload without the timestamp, unlike the plaintext given to
        // RSA.
        byte[] encoded = base64Encoder.encode(payload, true);
        String fallback = RsaPayloadEncoder.decodeString(tables[7] + 1, tables[77], tables[63])
                + new String(encoded, Charset.defaultCharset());
        return new EncryptionResult(null, null, fallback);
    }

    /**
     * Reads the first pattern match and parses groups 1 to 3 as hexadecimal longs. Each keeps its
     * low 32 bits, written little-endian into 12 bytes, so a group "1A" becomes 1A 00 00 00. A
     * group too large for a long throws NumberFormatException, which yields null.
     */
    private static byte[] parseHexTriple(String value) {
        Matcher matcher = tripleHexPattern.matcher(value);
        if (matcher.find()) {
            try {
                long first = Long.parseLong(matcher.group(1), 16);
                long second = Long.parseLong(matcher.group(2), 16);
                long third = Long.parseLong(matcher.group(3), 16);
                return ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt((int) (first & 0xFFFFFFFFL))
                        .putInt((int) (second & 0xFFFFFFFFL)).putInt((int) (third & 0xFFFFFFFFL)).array();
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Reads two characters per byte, high nibble first, so "0aF3" gives 0x0A and 0xF3 (stored as
     * -13). Any non-hex character returns null. The input needs an even length, because each step
     * reads charAt(i + 1).
     */
    public static byte[] hexToBytes(String value) {
        int length = value.length();
        byte[] bytes = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            int high = Character.digit(value.charAt(i), 16);
            int low = Character.digit(value.charAt(i + 1), 16);
            if (high == -1 || low == -1) {
                return null;
            }
            bytes[i / 2] = (byte) ((high << 4) + low);
        }
        return bytes;
    }

    private static byte[] reversedHexToBytes(String value) {
        byte[] bytes = RsaPayloadEncoder.hexToBytes(value.replace(
                RsaPayloadEncoder.decodeString(tables[14] - 1, tables[77], tables[63]), ""));
        if (bytes == null) {
            return null;
        }
        // Reverses the bytes in place by swapping each index with its mirror up to the midpoint,
        // so the middle byte of an odd count stays put.
        for (int i = 0; i < bytes.length / 2; i++) {
            int mirror = bytes.length - i - 1;
            byte swap = bytes[i];
            bytes[i] = bytes[mirror];
            bytes[mirror] = swap;
        }
        return bytes;
    }

    /**
     * Groups are parsed as decimal and written in reverse order, each as a little-endian 16-bit
     * value. Groups "1", "2", "3", "4" give 04 00 03 00 02 00 01 00, and 70000 keeps its low 16
     * bits, 4464.
     */
    private static byte[] parseShortQuad(String value) {
        Matcher matcher = quadShortPattern.matcher(value);
        if (!matcher.find()) {
            return null;
        }
        try {
            return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                    .putShort((short) (Integer.parseInt(matcher.group(4)) & 0xFFFF))
                    .putShort((short) (Integer.parseInt(matcher.group(3)) & 0xFFFF))
                    .putShort((short) (Integer.parseInt(matcher.group(2)) & 0xFFFF))
                    .putShort((short) (Integer.parseInt(matcher.group(1)) & 0xFFFF)).array();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // Lowest four bytes, little-endian
    private static byte[] longToBytes(long value) {
        // Example: 0x0102030405 gives 05 04 03 02. Higher bytes of the millisecond clock are
        // dropped.
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte) (int) ((value & 255L << i * 8) >> i * 8);
        }
        return bytes;
    }

    private static byte[] digestWithId(byte[] data, byte id) {
        // Hashes the id byte followed by data, using the algorithm named by the decoded string. It
        // then keeps the first 15 bytes, so the hash must be at least 15 bytes long.
        byte[] hash = HashUtils.digest2(RsaPayloadEncoder.concat(new byte[][]{{id}, data}),
                RsaPayloadEncoder.decodeString(tables[45], tables[110], tables[100]));
        byte[] result = new byte[15];
        System.arraycopy(hash, 0, result, 0, result.length);
        return result;
    }

    /**
     * Copies the parts back to back, in argument order, into one array sized to their total
     * length.
     */
    private static byte[] concat(byte[]... parts) {
        int total = 0;
        for (byte[] part : parts) {
            total += part.length;
        }
        byte[] result = new byte[total];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, result, offset, part.length);
            offset += part.length;
        }
        return result;
    }

    private static OpenSslUtils.Key[] loadSortedKeys(DeviceInfo deviceInfo) {
        // A missing file or an IOException while loading yields an empty array, which sends
        // encryptPayload straight to the unencrypted fallback.
        File file = deviceInfo.getCacheDir();
        if (file.exists()) {
            try {
                OpenSslUtils.Key[] keys = OpenSslUtils.loadKeysFromFile(deviceInfo.getSdkLevel(), file.getAbsolutePath());
                Arrays.sort(keys, KEY_LENGTH_ORDER);
                return keys;
            } catch (IOException e) {
            }
        }
        return new OpenSslUtils.Key[0];
    }

    private static byte[] buildPayload(DeviceInfo deviceInfo) {
        String locale = deviceInfo.getLocale();
        // A 20-character value goes through parseHexTriple and leaves format at 0 (12 locale
        // bytes). A 36-character value that parses through reversedHexToBytes sets format 1 (16
        // bytes). Any other length, an empty value or a failed parse leaves 12 zero bytes.
        int format = 0;
        byte[] localeBytes = null;
        if (!TextUtils.isEmpty(locale)) {
            switch (locale.length()) {
                case 20:
                    localeBytes = RsaPayloadEncoder.parseHexTriple(locale);
                    break;
                case 36:
                    localeBytes = RsaPayloadEncoder.reversedHexToBytes(locale);
                    if (localeBytes != null) {
                        format = 1;
                    }
                    break;
                default:
                    break;
            }
        }
        if (localeBytes == null) {
            localeBytes = new byte[12];
            Arrays.fill(localeBytes, (byte) 0);
        }
        byte[] countryBytes = RsaPayloadEncoder.reversedHexToBytes(deviceInfo.getCountry());
        if (countryBytes == null) {
            countryBytes = new byte[16];
            Arrays.fill(countryBytes, (byte) 0);
        }
        short batteryLevel = deviceInfo.getBatteryLevel();
        // Levels outside 0-255 abort with a RuntimeException whose message ends with the value. In
        // range, the level fits the single byte written below.
        if (batteryLevel >= 0 && batteryLevel <= 255) {
            byte[] timeZoneBytes = RsaPayloadEncoder.parseShortQuad(deviceInfo.getTimeZone());
            if (timeZoneBytes == null) {
                timeZoneBytes = new byte[8];
                Arrays.fill(timeZoneBytes, (byte) 0);
            }
            // Record layout is marker 1, four-byte screen density, format, locale bytes, 16
            // country bytes, battery level, a zero byte and eight time-zone bytes. That makes 44
            // bytes for format 0 and 48 for format 1. The size assumes the parsers produced
            // exactly those lengths.
            return ByteBuffer.allocate(6 + (format == 0 ? 12 : 16) + 16 + 1 + 1 + 8).order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) 1).putInt(deviceInfo.getScreenDensity()).put((byte) format).put(localeBytes)
                    .put(countryBytes).put((byte) (batteryLevel & 0xFF)).put((byte) 0).put(timeZoneBytes).array();
        }
        StringBuilder builder = new StringBuilder();
        byte first = tables[113];
        byte second = tables[100];
        throw new RuntimeException(builder.append(RsaPayloadEncoder.decodeString(first, second, second | 0x29))
                .append(batteryLevel).toString());
    }

    // Rebuilds an obfuscated string from the running deltas in tables
    private static String decodeString(int charSeed, int lengthSeed, int pos) {
        pos += 4;
        byte[] out = new byte[59 - lengthSeed];
        int index = 0;
        int value = 94 - charSeed;
        while (true) {
            out[index++] = (byte) value;
            if (index == out.length) {
                return new String(out, 0).intern();
            }
            value = value + tables[pos] + 1;
            pos++;
        }
    }
}
