/*
 * Holds the two outcomes of a certificate check, the plain verdict and the extended one, in fields
 * set once by the constructor and read back through the getters. toString renders both through a
 * format pattern that decodeString rebuilds from the encodedData table on every call.
 */
package com.norsavia.certificatechecker;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Структура, представляющая результаты проверки сертификата на валидность
 */
@PublicAPI
public final class CertificateCheckResult {

    private final CertificateCheckVerdict verdict;
    private final CertificateCheckExtendedVerdict extendedVerdict;

    /**
     * Конструктор
     *
     * @param verdict         Вердикт
     * @param extendedVerdict Расширенный вердикт
     */
    public CertificateCheckResult(CertificateCheckVerdict verdict,
                                  CertificateCheckExtendedVerdict extendedVerdict) {
        // Both verdicts are stored as given, with no null check, so a null here makes toString
        // throw NullPointerException when it calls toString on that field.
        this.verdict = verdict;
        this.extendedVerdict = extendedVerdict;
    }

    /**
     * Get certificate verdict.
     *
     * @return Verdict
     */
    public CertificateCheckVerdict getVerdict() {
        return verdict;
    }

    /**
     * Get extended verdict.
     *
     * @return Extended verdict
     */
    public CertificateCheckExtendedVerdict getExtendedVerdict() {
        return extendedVerdict;
    }

    @Override
    public String toString() {
        // Table entry 20 serves as both the length and the seed, and one less than it as the
        // offset. The verdict text and then the extended verdict text fill the pattern's
        // placeholders in that order.
        return String.format(decodeString(encodedData[20], encodedData[20] - 1, encodedData[20]).intern(), verdict.toString(), extendedVerdict.toString());
    }
    private static final byte[] encodedData = new byte[]{103, 117, 11, -56, 26, -4, 23, 4, 15, -8, 67, 35, 4, -69, 65, 36, -60, -10, 13, 24, 0, 19, 8, 10, 77, -77, 26, -4, 23, 4, 15, -8, 67, 35, 4, -69, };
    private static int scrambleKey = 185;

    // Restores an obfuscated string from encodedData
    private static String decodeString(int length, int offset, int seed) {
        // Builds 3*length+33 bytes. The first byte is 118-4*seed, and each later byte is the
        // previous one minus the next table entry plus 9, with reading starting at entry offset+5.
        // For example, length 0 gives a 33-byte result.
        int current = 118 - 4 * seed;
        byte[] data = encodedData;
        offset += 4;
        int position = 0;
        int last = 3 * length;
        last += 33;
        byte[] result = new byte[last];
        last--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (data == null) {
            previous = offset;
            delta = current;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                result[position] = (byte) current;
                int written = position;
                offset++;
                position++;
                if (written == last) {
                    // String(byte[], int) uses the int as the high byte of every char, so with 0
                    // each byte becomes one char in the range 0 to 255.
                    return new String(result, 0);
                }
                previous = current;
                delta = data[offset];
                emit = false;
                continue;
            }
            current = previous + -delta + 9;
            emit = true;
        }
    }
}
