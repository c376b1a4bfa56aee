/*
 * Reads two integer limits, maxCount and minCount, from one JSON object through the shared parser
 * reached as owner.owner.parser. Each key comes from decodeString and is interned, and an absent
 * or non-integer value leaves 0.
 */
package com.norsavia.internal2;

import org.json.JSONObject;

public class CountSettings {

    public int maxCount;
    public int minCount;
    private static final byte[] stringTable = {25, -87, 101, -87, -28, 10, 23,
	    10, -21, 25, 27};
    private static int tableSeed = 32;
    final LicenseDetails owner;

    public CountSettings(LicenseDetails owner, JSONObject json) {
	this.owner = owner;

	final ConfigLoader parser = owner.owner.parser;
	int offset = 1 - 1;

	this.maxCount = parser.getInt(json, decodeString(1, offset, offset + 1).intern());

	int index = 0 + 1;

	this.minCount = owner.owner.parser.getInt(json, decodeString(0, index, index - 1).intern());
    }

    // Decodes a string from the obfuscated byte table
    private static String decodeString(int length, int valueKey, int indexKey) {
	byte[] table = stringTable;
	// The key is length + 4 bytes long and starts at 17 * valueKey + 67. Each later byte is the
	// previous one minus a table entry plus 16, reading from 8 - 4 * indexKey onward, with the
	// index advancing after each read.
	length += 4;
	int pos = 0;
	int index = 8 - 4 * indexKey;
	int value = 17 * valueKey;
	value += 67;
	byte[] out = new byte[length];
	length--;
	int previous = 0;
	int delta = 0;
	boolean emit;
	if (table == null) {
	    previous = index;
	    delta = value;
	    emit = false;
	} else {
	    emit = true;
	}

	while (true) {
	    if (emit) {
		out[pos] = (byte) value;
		if (pos == length) {
		    return new String(out, 0);
		}
		previous = value;
		pos++;
		delta = table[index];
		emit = false;
		continue;
	    }
	    index++;
	    value = previous + -delta + 16;
	    emit = true;
	}
    }
}
