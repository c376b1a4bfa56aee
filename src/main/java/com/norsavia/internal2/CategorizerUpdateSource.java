/*
 * Installs one named file from baseDir into the categorizer's bases directory through a
 * FileUpdateSource. It then reports status by asking the categorizer to reload its bases from that
 * directory. The same decoded name is used as the target name, the source file name and the single
 * entry of the file-name list.
 */
package com.norsavia.internal2;

import com.dorrarex.components.financialcategorizer.FinancialCategorizer;

import java.io.File;

/**
 * Updater component that manages financial categorizer.
 */
public final class CategorizerUpdateSource extends StepRunner {

    private final static byte[] ENCODED = {55, 29, 116, 114, -12, -2, 11};
    private static int seed = 49;

    private final FinancialCategorizer category1;

    public CategorizerUpdateSource(File baseDir, FinancialCategorizer category1) {
        super(new FileUpdateSource(decode(0, -1, 0).intern(), new File(baseDir, decode(0, -1, 0).intern()),
                category1.getBasesDir()), new String[]{decode(0, -1, 0).intern()});
        this.category1 = category1;
    }

    @Override
    int checkStatus() {
        // The code that loadBases returns is passed straight through as this component's status.
        return category1.loadBases(category1.getBasesDir().getAbsolutePath());
    }

    /**
     * Decodes a string stored in {@link #ENCODED}.
     */
    private static String decode(int lengthKey, int indexKey, int valueKey) {
        // Output is 4*lengthKey+4 bytes. Reading starts just after index indexKey+4, so decode(0,
        // -1, 0) builds 4 bytes from ENCODED[4], ENCODED[5] and ENCODED[6].
        int length = 4 * lengthKey + 4;
        int value = 3 * valueKey + 65;
        int index = indexKey + 4;
        byte[] result = new byte[length];
        int pos = 0;
        while (true) {
            result[pos++] = (byte) value;
            if (pos == length) {
                // The deprecated String(byte[], int) constructor uses 0 as the high byte of every
                // char, so each byte maps to one char.
                return new String(result, 0);
            }
            value = value - ENCODED[++index] + 3;
        }
    }

}
