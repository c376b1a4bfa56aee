package com.norsavia.internal2;

/**
 * Version text that may be null; a null value makes isInRange return false.
 */
public class VersionString {
    private final String value;

    public String getValue() {
        return value;
    }

    public VersionString(final String value) {
        this.value = value;
    }

    /**
     * False when the value or either bound object is null. An empty bound string leaves that side
     * open.
     */
    public boolean isInRange(final VersionString minVersion, final VersionString maxVersion) {
        if (this.value == null
        || minVersion == null
        || maxVersion == null) {
            return false;
        }
        final String min = minVersion.getValue();
        final String max = maxVersion.getValue();
        final boolean minBound = min.length() == 0 || this.compareVersion(min) <= 0;
        final boolean maxBound = max.length() == 0 || this.compareVersion(max) >= 0;
        return minBound && maxBound;
    }

    /**
     * Returns -1, 0 or 1. Segments that are equal as text are skipped. The first differing pair is
     * compared as integers, so "07" and "7" compare equal, while a non-numeric segment throws
     * NumberFormatException. split() takes a regular expression.
     */
    private Integer compareVersion(final String rvalue) {
        final String[] leftv = this.value.split(new StringBuilder(decode(encoded[4],encoded[4] -1,encoded[4])).toString().intern());
        final String[] rightv = rvalue.split(new StringBuilder(decode(encoded[4],encoded[4] -1,encoded[4])).toString().intern());
        int i = 0;
        while (i < leftv.length && i < rightv.length && leftv[i].equals(rightv[i])) {
            ++i;
        }
        final boolean condition = i < leftv.length && i < rightv.length;
        if (condition) {
            return Integer.signum(Integer.valueOf(leftv[i]).compareTo(Integer.valueOf(rightv[i])));
        }
        else {
            // One list is a prefix of the other, so the longer one ranks higher. Segments [1, 2]
            // against [1, 2, 0] give -1.
            return Integer.signum(leftv.length - rightv.length);
        }
    }

    private static final byte encoded[] =
             new byte[]{
                     (byte)78, (byte)10, (byte)-62, (byte)-118, (byte)0
            };
    private static int tag = 140;

    // Decodes an obfuscated string constant from encoded.
    private static String decode(int i, int j, int k) {
        final byte aByte0[] = encoded;
        int index = j + 4;
        final int length = 2 - 3 * k;
        int value = 92 - 4 * i;
        final byte abyte0[] = new byte[length];
        int l = 0;
        while (true) {
            index++;
            abyte0[l++] = (byte)value;
            if (l == length) {
                return new String(abyte0, 0);
            }
            value = value - aByte0[index] - 46;
        }
    }

}
