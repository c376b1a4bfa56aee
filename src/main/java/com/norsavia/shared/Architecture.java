/*
 * Maps an ABI string to an ARCH_ABI constant by testing it with String.matches against five
 * regular expressions that decodeString builds at runtime from keyBytes and seed. The first
 * pattern that matches decides, and an ABI matching none gives null. detectArchitecture applies
 * this to Build.CPU_ABI.
 */
package com.norsavia.shared;

import android.os.Build;

public final class Architecture {
    public static Architecture.ARCH_ABI detectArchitecture() {
        return detectArchitectureFromAbi(Build.CPU_ABI);
    }

    public static Architecture.ARCH_ABI detectArchitectureFromAbi(String abi) {
        // Checks run in this order and return on the first match, so moving one can change the
        // result for an ABI that more than one pattern accepts; a null abi throws
        // NullPointerException.
        if(abi.matches(decodeString(seed - 3, seed - 3, keyBytes[12]))) {
            return Architecture.ARCH_ABI.Arm;
        }

        if(abi.matches(decodeString(keyBytes[8], seed - 3, seed - 3))) {
            return Architecture.ARCH_ABI.Armv7;
        }

        if(abi.matches(decodeString(keyBytes[24] + 1, keyBytes[7], keyBytes[20]))) {
            return Architecture.ARCH_ABI.X86;
        }

        if(abi.matches(decodeString(20, keyBytes[27], keyBytes[27] + 2))) {
            return Architecture.ARCH_ABI.Mips;
        }

        if(abi.matches(decodeString(keyBytes[7] + 1, seed | 12, keyBytes[34]))) {
            return Architecture.ARCH_ABI.Power;
        }

        return null;
    }

    /**
     * Not final: every pattern argument derived from seed changes if this value does.
     */
    private static int seed = 3;
    private static final byte[] keyBytes = new byte[] { 67, -120, 61, 91, 68, 6, -66, 23, 17, -4, 48, 6, 5, -4, 22, -9, 8, -3, 1, -13, 9, -5, 67, -65, 31, -13, 9, 12, 8, 3, -3, 64, -69, 67, 13, 8, -13, 9, -5, 69, -67, 31, -13, 9, 12, 8, 3, -3 };

    // Decodes an obfuscated string from the encoded table.
    private static String decodeString(int indexSeed, int valueSeed, int lengthSeed) {
        // Returns 18 - lengthSeed bytes: the first is valueSeed + 97, and each next byte k is byte
        // k-1 minus keyBytes[36 - indexSeed + k - 1] plus 4. For example, lengthSeed 10 yields 8
        // bytes read through 7 table entries; the bytes become chars 0 to 255 and the string is
        // interned.
        int length = 18 - lengthSeed;
        int value = valueSeed + 97;
        int index = 36 - indexSeed;
        int position = 0;
        byte[] source = Architecture.keyBytes;
        byte[] result = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        boolean store;
        if (source == null) {
            previous = length;
            delta = value;
            store = false;
        } else {
            store = true;
        }
        while(true) {
            if(store) {
                result[position] = ((byte)value);
                if(position++ == length) {
                    return new String(result, 0).intern();
                }

                previous = value;
                delta = source[index];
                store = false;
                continue;
            }

            index++;
            value = previous - delta + 4;
            store = true;
        }
    }

    /**
     * getInt is built on ordinal, so inserting or reordering constants renumbers them for the
     * native side.
     */
    public enum ARCH_ABI {
        Arm,
        Armv7,
        X86,
        Mips,
        Power;

        /**
         * The number the native side knows the ABI by: 1 and up, as 0 stands for an ABI that is
         * not detected.
         */
        public int getInt() {
            return ordinal() + 1;
        }

        /**
         * The ABI's name, as the messages of an unsupported ABI give it.
         */
        public String getStringValue() {
            return name();
        }
    }
}
