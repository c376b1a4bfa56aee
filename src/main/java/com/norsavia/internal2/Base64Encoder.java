/*
 * Turns bytes into text with a 64-symbol table built per instance, one symbol per six bits,
 * optionally padded with '=' to a multiple of four. Its error messages are rebuilt at run time by
 * decodeString from the errorTexts deltas.
 */
package com.norsavia.internal2;

final class Base64Encoder {
    private final byte[] alphabet = new byte[64];
    private static final byte[] errorTexts = {30, -85, 77, -18, -26, 8, -20, 7, 10, 1, -18, 14, 0, 67, -87, 20,
            -12, -10, 15, -40, 8, -1, 75, -84, 0, 14, 66, -66, -18, -1, 16, -25, 88, -81, 14, -19, -1, 13, 0};
    private static int offset = 196;

    // URL-safe alphabet: A-Z, a-z, 0-9, '-', '_'
    public Base64Encoder() {
        for (short s = 0; s < 64; s++) {
            short c;
            // Index 0-25 counts up from 65, 26-51 from 97 and 52-61 from 48, so index 27 gives 97
            // + 1, which is 'b'.
            if (s < 26) {
                c = (short) (s + 65 & 0xffff);
            } else if (s < 52) {
                c = (short) (s - 26 + 97 & 0xffff);
            } else if (s < 62) {
                c = (short) (s - 52 + 48 & 0xffff);
            } else if (s == 62) {
                c = 45;
            } else {
                c = 95;
            }
            this.alphabet[s] = (byte) (c & 0xff);
        }
    }

    // Bits are taken from the least significant end of each byte first
    public byte[] encode(byte[] data, boolean pad) {
        if (data == null) {
            byte key = errorTexts[12];
            throw new IllegalArgumentException(Base64Encoder.decodeString(key, key, key).intern());
        }
        int length = data.length;
        // Each full 3-byte group takes four symbols. A padded remainder adds four, while an
        // unpadded one adds two for one byte or three for two. Example: 5 bytes give 4 + 4 = 8
        // padded and 4 + 3 = 7 unpadded.
        int size = length / 3 * 4;
        if (pad) {
            if (length % 3 > 0) {
                size += 4;
            }
        } else {
            switch (length % 3) {
                case 0:
                    break;
                case 1:
                    size += 2;
                    break;
                case 2:
                    size += 3;
                    break;
                default: {
                    byte key = errorTexts[9];
                    throw new IllegalStateException(Base64Encoder.decodeString(key, key, key).intern());
                }
            }
        }
        byte[] out = new byte[size];
        int outIndex = 0;
        int bits = 0;
        int bitCount = 0;
        for (int i = 0; i < data.length; i++) {
            // New bits go above the 0, 2 or 4 bits still waiting, so the accumulator holds at most
            // 12 bits and cannot overflow.
            bits = (int) (bits | (data[i] & 0xffL) << bitCount);
            bitCount += 8;
            for (; bitCount >= 6; bitCount -= 6) {
                out[outIndex++] = this.alphabet[(byte) (bits & 0x3f)];
                bits >>= 6;
            }
        }
        // Two or four leftover bits form one last symbol with zero high bits. One input byte gives
        // two symbols, then '==' when padding.
        if (bitCount != 0) {
            out[outIndex++] = this.alphabet[(byte) (bits & 0x3f)];
            if (pad) {
                while (outIndex % 4 != 0) {
                    out[outIndex++] = 61;
                }
            }
        }
        return out;
    }

    // Rebuilds an obfuscated string from the running deltas in errorTexts
    private static String decodeString(int posSeed, int lengthSeed, int charSeed) {
        // Each next byte is the previous one minus the following errorTexts entry minus one.
        // Start, length and first value come from the seeds, and the hibyte String constructor
        // keeps each byte's low 8 bits as the char.
        int pos = 19 - 15 * posSeed;
        byte[] out = new byte[21 - 5 * lengthSeed];
        int last = out.length - 1;
        int index = 0;
        int value = 7 * charSeed + 78;
        while (true) {
            out[index] = (byte) value;
            if (index == last) {
                return new String(out, 0);
            }
            index++;
            value = value - errorTexts[pos] - 1;
            pos++;
        }
    }
}
