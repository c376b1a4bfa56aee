/*
 * Reads an integer pair, minValue and maxValue, from one JSON object through the shared parser
 * reached as owner.owner.parser. Both keys come from decodeString, and a missing value leaves 0.
 */
package com.norsavia.internal2;

import org.json.JSONObject;

public class ValueRange {

    public int minValue;
    public int maxValue;

    private static final byte[] stringTable = {109, 31, 28, 9, -45, 2, 6, 5,
	    8, 4, -17, 13, -4, 3, 39, -25, -32, 5, 13, -15, 20, -15, 45, -25};
    private static int tableSeed = 148;
    final LicenseDetails owner;

    public ValueRange(LicenseDetails owner, JSONObject json) {
	this.owner = owner;

	int i = 0;
	i++;

	this.minValue = owner.owner.parser.getInt(json, decodeString(0, i, i).intern());
	i = stringTable[5];
	i--;
	int j = i - 1;

	this.maxValue = owner.owner.parser.getInt(json, decodeString(i, j, j).intern());
    }

    // Decodes a string from the obfuscated byte table
    private static String decodeString(int initial, int offset, int length) {
	// The key is 4 * length + 9 bytes long, so length 2 gives 17. It starts at 15 * initial + 65,
	// and each later byte is the previous one minus the next table entry plus 2. The first entry
	// read is at 16 - 12 * offset.
	int size = 4 * length;
	size += 9;
	int pos = 0;
	byte[] table = stringTable;
	int value = 15 * initial;
	value += 65;
	int index = 15 - 12 * offset;
	byte[] out = new byte[size];
	int previous = 0;
	int delta = 0;
	boolean emit;
	if (table == null) {
	    previous = value;
	    delta = index;
	    emit = false;
	} else {
	    emit = true;
	}

	while (true) {
	    if (emit) {
		out[pos++] = (byte) value;
		index++;
		if (pos == size) {
		    return new String(out, 0);
		}
		previous = value;
		delta = table[index];
		emit = false;
		continue;
	    }
	    value = previous + -delta + 2;
	    emit = true;
	}
    }
}
