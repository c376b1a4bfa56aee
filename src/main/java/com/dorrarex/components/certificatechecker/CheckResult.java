/*
 * Immutable result of a certificate check, built from three integers. Two of them are ordinals
 * turned into Verdict and ExtendedVerdict constants, and the third is an extended code kept as is.
 * The constructor is the only place the fields are set. toString joins the three values with
 * labels and separators that are rebuilt from a byte table by a delta decoder.
 */
package com.dorrarex.components.certificatechecker;

import com.dorrarex.components.utils.annotations.NotObfuscated;

@NotObfuscated
public final class CheckResult {

    /**
     * Gets the verdict.
     *
     * @return the verdict
     */
    public Verdict getVerdict() {
        return verdict;
    }

    /**
     * Gets the extended verdict.
     *
     * @return the extended verdict
     */
    public ExtendedVerdict getExtendedVerdict() {
        return extendedVerdict;
    }

    /**
     * Gets the extended code.
     *
     * @return the extended code
     */
    public int getExtendedCode() {
        return extendedCode;
    }


    /*
     * Constructor parameters are ordinals of the verdict enums.
     * @param verdict - ordinal of the verdict element.
     * @param extendedVerdict - ordinal of the extended verdict element.
     * @param extendedCode - verdict extended code.
     */
    public CheckResult(int verdict, int extendedVerdict, int extendedCode) {

        // An ordinal outside values() throws ArrayIndexOutOfBoundsException. Callers must pass
        // indices that follow the enum's declaration order, so reordering its constants changes
        // what existing ordinals mean.
        this.verdict = Verdict.values()[verdict];

        this.extendedVerdict = ExtendedVerdict.values()[extendedVerdict];

        this.extendedCode = extendedCode;
    }

    @Override
    public String toString() {

        // 100 is only the initial capacity; the builder grows if the text is longer.
        final StringBuilder sb = new StringBuilder(100);

        // Each part is a decoded label, then the value, then a decoded separator; the same
        // separator call follows the first two values.
        sb.append(decodeString(encodedData[6] - 1, (encodedData[6] - 1) | 0x2f, encodedData[16]))
                .append(verdict)
                .append(decodeString(encodedData[6], encodedData[6] - 1, encodedData[6]));
        sb.append(decodeString(encodedData[7] + 1, encodedData[7], encodedData[7] & 0x74))
                .append(extendedVerdict)
                .append(decodeString(encodedData[6], encodedData[6] - 1, encodedData[6]));
        sb.append(decodeString(encodedData[16], encodedData[7], encodedData[7] & 0x2f))
                .append(extendedCode)
                .append(decodeString(encodedData[6] - 1, encodedData[0], encodedData[6] - 1));

        return sb.toString();
    }

    private final Verdict verdict;

    private final ExtendedVerdict extendedVerdict;

    private final int extendedCode;

    private static final byte[] encodedData = {49, -108, 3, 17, 67, 12, 1, 25, 6, 17, 15, 2, 31, 29, 2, 21, 10, 33, -68, 45,
            67, 12, -33, 60, 5, 17, -53, 45, -13, 4, 11, 31, 29, 2, 21, 10, 33, -68, 45, -13};
    private static int seed = 182;

    // Decodes a string from encodedData.
    private static String decodeString(int offset, int value, int lastIndex) {
        int pos = 0;
        value += 44;
        // Table reading starts at 29 minus offset and moves forward one entry before each read.
        int index = 29 - offset;
        byte[] data = encodedData;
        // The buffer holds lastIndex plus one bytes, and lastIndex is then restored to the
        // position of the final byte.
        lastIndex++;
        byte[] out = new byte[lastIndex];
        lastIndex--;
        int prev = 0;
        int delta = 0;
        int emit;
        // encodedData is a non-null constant, so emit starts at 1 and the first byte is value plus
        // 44.
        if (data == null) {
            prev = lastIndex;
            delta = value;
            emit = 0;
        } else {
            emit = 1;
        }
        while (true) {
            if (emit != 0) {
                out[pos] = (byte) value;
                int current = pos;
                index++;
                pos++;
                if (current == lastIndex) {
                    // Interned, so repeated calls with the same arguments share one String
                    // instance.
                    return new String(out, 0).intern();
                }
                prev = value;
                delta = data[index];
                emit = 0;
                continue;
            }
            // Each byte after the first is the previous byte plus the current table entry minus
            // 16.
            value = prev + delta - 16;
            emit = 1;
        }
    }
}
