/*
 * Splits a version string on a decoded delimiter into up to four integer parts and keeps the
 * original text for toString. Only major and minor have getters. Missing parts become 0 and parts
 * past the fourth are ignored. String.split treats the delimiter as a regular expression.
 */
package com.norsavia.internal2;

public class VersionNumber {

    private final int major;
    private final int minor;
    private final int patch;
    private final int build;

    public VersionNumber(String versionStr) {
        this.text = versionStr;
        byte seed = encodedDelimiter[4];
        // versionStr must be non-null; an empty string splits to one empty part, so parseInt
        // throws NumberFormatException.
        String[] parts = versionStr.split(decodeString(seed, seed, seed).intern());
        // If split gives ["4", "2"], major is 4, minor is 2, and patch and build stay 0.
        this.major = parsePart(parts, 0);
        this.minor = identity(parsePart(parts, 1));
        this.patch = parsePart(parts, 2);
        this.build = parsePart(parts, 3);
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    @Override
    public String toString() {
        return this.text;
    }

    /**
     * Any part that is not a plain integer throws NumberFormatException out of the constructor.
     */
    private int parsePart(String[] parts, int index) {
        int result = 0;
        if (parts.length > index) {
            result = Integer.parseInt(parts[index]);
        }

        return result;
    }

    private int identity(int i) {
        return i;
    }

    private String text;

    private static final byte[] encodedDelimiter = new byte[] {41, -25, 48, 45, 0};
    private static int magicSeed = 190;

    // Builds a string from the encoded table: each character subtracts the next table entry and 0x2E
    private static String decodeString(int step, int stringLen, int value) {
        int keyIndex = 0x3 - (step * 4);
        int len = 4 * value + 2;
        int currValue = 92 - 3 * stringLen;
        byte[] encoder = encodedDelimiter;
        byte[] buf = new byte[len];

        int charIndex = 0;
        int maxIndex = len - 1;

        while (true) {
            buf[charIndex] = (byte) currValue;
            if (charIndex++ == maxIndex) {
                return new String(buf, 0);
            }
            keyIndex++;
            currValue = currValue + -encoder[keyIndex] - 0x2E;
        }
    }
}
