/*
 * Holds the Bundle key names for action type, action result, description, URL, certificate and
 * consumer id. It also has a private byte table and a decoder that rebuilds strings from that
 * table, one byte at a time.
 */
package com.norsavia.plugins.impl;

import com.dorrarex.components.utils.annotations.NotObfuscated;

/**
 * In this class some constants are collected together
 */
@NotObfuscated
public final class KfpConstants
{
	/**
	 * Public key constants that other classes share for Bundle entries. Their underscore-prefixed
	 * values must match whatever writes or reads those bundles.
	 */
	public static final String BUNDLE_ACTION_TYPE = "_actionType";
	public static final String BUNDLE_ACTION_RESULT = "_actionResult";
	public static final String BUNDLE_DESCRIPTION = "_description";
	public static final String BUNDLE_URL = "_url";
	public static final String BUNDLE_CERT = "_certificate";
	public static final String BUNDLE_CONSUMER_ID = "_consumerId";
	/**
	 * The private constructor stops anyone from creating an instance, so the class serves only as
	 * a holder for its static members.
	 */
	private KfpConstants(){}
    private static final byte[] encodedBytes = new byte[] {
                    82, 110, -19, 5, -4,
                    -4, -19, 9, -8, -1,
                    24, -39, 7, 9, -7,
                    -3, -16, 14, -17, 7,
                    -9, -6, 9, -8, -1,
                    -4, -4, -19, 9, -8,
                    -1, 26, -21, -16, -4,
                    7, -10, -6, -4, -15,
                    -4, 9, 1, -5, 4,
                    0, -21, 13, -6, -14,
                    -1, -7, -4, 6, 6,
                    -15, 39, -29, -24, 1,
                    4 };

    private static int decodeKey = 202;

    /**
     * Decodes a string from encodedBytes; each byte is derived from the previous one.
     */
    private static String decodeString(int baseShift, int offsetShift, int lengthShift) {
        // The first output byte is 95 - 4 * baseShift, so baseShift 0 starts at 95 and baseShift 1
        // starts at 91.
        int value = 95 - 4 * baseShift;
        int offset = 58 - offsetShift;
        // Output length is 13 - lengthShift, so lengthShift 0 yields 13 bytes and consumes 12
        // table entries starting at index 58 - offsetShift.
        byte[] decodedBytes = new byte[13 - lengthShift];
        int last = decodedBytes.length - 1;
        for (int i = 0; ; i++) {
            decodedBytes[i] = (byte) value;
            if (i == last) {
                break;
            }
            // Each following byte is the previous value minus the next table entry minus 2. Only
            // the low 8 bits are kept when storing.
            value = value - encodedBytes[offset++] - 2;
        }
        // The hibyte-0 String constructor maps each byte to a char from 0 to 255. intern returns
        // the canonical instance for equal text.
        return new String(decodedBytes, 0).intern();
    }
}
