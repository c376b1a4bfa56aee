/*
 * Turns the raw reply of a native DNS check, an integer verdict code plus an array of raw address
 * byte arrays, into a DnsCheckVerdict and textual IP addresses. All conversion happens eagerly in
 * the constructor, so an unknown code or a malformed address makes construction fail. The getters
 * then only read the stored fields.
 */
package com.norsavia.dnschecker.impl;

import com.dorrarex.components.utils.annotations.NotObfuscated;
import com.norsavia.dnschecker.DnsCheckVerdict;

import java.net.InetAddress;
import java.net.UnknownHostException;

@NotObfuscated
class DnsCheckNativeResult {
    private DnsCheckVerdict verdict;
    private String[] trustedIps;

    @NotObfuscated
    DnsCheckNativeResult(int verdict, byte[][] trustedIps) throws UnknownHostException {
        this.verdict = toVerdict(verdict);
        this.trustedIps = new String[trustedIps.length];
        for (int i = 0; i < trustedIps.length; i++) {
            this.trustedIps[i] = InetAddress
                    .getByAddress(trustedIps[i])
                    .getHostAddress();
        }
    }

    /**
     * Codes 0 to 3 map to Unknown, Untrusted, Trusted and Partial in that order. Any other code,
     * for example 7, throws IllegalArgumentException whose message is decoded text followed by the
     * code.
     */
    private DnsCheckVerdict toVerdict(int verdict) {
        switch (verdict) {
            case 0:
                return DnsCheckVerdict.Unknown;
            case 1:
                return DnsCheckVerdict.Untrusted;
            case 2:
                return DnsCheckVerdict.Trusted;
            case 3:
                return DnsCheckVerdict.Partial;
            default: {
                // A single table entry is passed to decodeString as seed, offset and length
                // together.
                byte i2 = encodedData[7];
                throw new IllegalArgumentException(new StringBuilder()
                        .append(decodeString(i2, i2, i2).intern())
                        .append(verdict)
                        .toString());
            }
        }
    }

    DnsCheckVerdict getVerdict() {
        return verdict;
    }

    /**
     * The internal array is returned directly, so a caller that writes into it changes what this
     * object holds.
     */
    String[] getTrustedIps() {
        return trustedIps;
    }

    private static final byte[] encodedData = new byte[]{119, 45, 21, -89, -24, 4, -2, 0, -7, 10, 79, -77, 14, -18, 12, -12, 18, 70, -85, 18, -12, 15, -4, 7, -16, 85, -66, -11, 12, 0, 44, 27, };
    private static int scrambleKey = 60;

    // Restores an obfuscated string from encodedData
    private static String decodeString(int seed, int offset, int length) {
        // Builds 3*length+29 bytes. The first byte is 2*seed+85, and each later byte is the
        // previous one minus the next table entry plus 1, with reading starting at entry
        // 4-3*offset.
        int index = 3 - 3 * offset;
        int position = 0;
        byte[] data = encodedData;
        int last = 3 * length;
        last += 29;
        int current = 2 * seed;
        current += 85;
        byte[] result = new byte[last];
        last--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (data == null) {
            previous = last;
            delta = current;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                result[position] = (byte) current;
                int written = position;
                index++;
                position++;
                if (written == last) {
                    return new String(result, 0);
                }
                previous = current;
                delta = data[index];
                emit = false;
                continue;
            }
            current = previous + -delta + 1;
            emit = true;
        }
    }

}
