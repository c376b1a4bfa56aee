/*
 * Pairs a result code with a virus name. The ThreatInfo constructor requires a non-empty name and
 * throws IllegalArgumentException otherwise, while the code-only constructor stores an empty name.
 */
package com.norsavia.internal2;

import android.text.TextUtils;

import com.norsavia.antivirus.ThreatInfo;

public class ThreatRecord {
    
    private static final byte[] encodedMessages = { 71, 88, 12, 37, 54, -1, 1, -14, -62, 71, 0, 22,
            -16, -62, 73, 12, 6, -79, 10, 29, 56, -46, 52, -14, 12, 9, 2, -30, 22, 17, 5,
            -6, 11, -74, -4, 70, 1, 16, -68, 80, -81, 69, 6, -66, 72, 15, 7, -17, 14, 10,
            -80, 81, 10, -6, 3 };
    private static int seed = 73;
    
    public final int code;
    final String virusName;
    
    public ThreatRecord(int code, ThreatInfo threatInfo) {
        this(code, threatInfo.getVirusName());
    }
    
    public ThreatRecord(int code) {
        this.code = code;
        virusName = "";
    }
    
    private ThreatRecord(int code, String virusName) {
        if (TextUtils.isEmpty(virusName)) {
            throw new IllegalArgumentException(decodeString(encodedMessages[10], encodedMessages[10],
                    encodedMessages[10]).intern());
        }

        this.code = code;

        this.virusName = virusName;
    }

    /**
     * Builds a string of 52 - 2 * n2 chars: the first byte is 69 - 2 * n3, and each later byte
     * adds encodedMessages[pos] - 3. Because pos is increased before it is read, the first delta
     * comes from index 4 - 3 * n. For example, all three arguments 0 give 52 chars reading from
     * index 4. Unlike the other decoders, the result is not interned here.
     */
    private static String decodeString(int n, int n2, int n3) {
        int value = 69 - n3 * 2;
        int pos = 3 - n * 3;
        final int length = 52 - n2 * 2;
        final byte[] array = new byte[length];
        int index = 0;
        while (true) {
            array[index] = (byte) value;
            index++;
            pos++;
            if (index == length) {
                break;
            }
            value = value + encodedMessages[pos] - 3;
        }
        return new String(array, 0);
    }
}
