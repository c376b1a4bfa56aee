/*
 * Reads four entries from one JSON object through the shared ConfigLoader, reached as
 * owner.owner.parser: a count, an int array, a string array, and a long array whose string
 * elements ConfigLoader.parseTimestamp turns into epoch milliseconds. Each key is built at runtime
 * by decodeString from this class's byte table and interned before the lookup. A missing or
 * mistyped entry leaves whatever the parser's getters return, 0 or null.
 */
package com.norsavia.internal2;

import org.json.JSONObject;

public class ArrayConfig {

    public int count;
    public int[] intValues;
    public String[] stringValues;
    public long[] longValues;
    private static final byte[] stringTable = {72, -22, -18, -96, -18, -8, 26,
	    -3, -5, 6, 14, 3, 19, -22, 13, 20, 6, 18, -1, -26, 5, 26, 9, 13,
	    -2, 10};
    private static int tableSeed = 210;
    final LicenseDetails owner;

    public ArrayConfig(LicenseDetails owner, JSONObject json) {
	this.owner = owner;

	byte countSize = stringTable[25];
	countSize++;
	byte countIndex = countSize;
	countSize = (byte) -stringTable[24];

	this.count = owner.owner.parser
		.getInt(json, decodeString(countIndex, countSize, countSize - 2)
			.intern());

	byte intsValue = stringTable[18];
	intsValue++;
	byte intsIndex = intsValue;
	intsValue = (byte) -stringTable[24];

	this.intValues = owner.owner.parser
		.getIntArray(json, decodeString(intsIndex, intsIndex, intsValue)
			.intern());

	this.stringValues = owner.owner.parser
		.getStringArray(json, decodeString(stringTable[9],
			(byte) -stringTable[18], (byte) -stringTable[18] - 1)
			.intern());

	byte longsSize = stringTable[10];
	longsSize++;
	byte longsIndex = longsSize;
	longsSize = stringTable[11];

	this.longValues = owner.owner.parser
		.getLongArray(json, decodeString(longsIndex, longsSize, longsSize)
			.intern());
    }

    // Decodes a string from the obfuscated byte table
    private static String decodeString(int indexKey, int sizeKey, int valueKey) {
	// The first byte comes from valueKey. Each later byte is the previous byte minus the next
	// table entry plus 11, reading upward from index 19 - indexKey, so 100 followed by an entry of
	// 5 gives 106. The key is 8 - sizeKey bytes long, so sizeKey must stay below 8.
	int value = 83 - 5 * valueKey;
	int pos = -1;
	byte[] table = stringTable;
	int last = 8 - sizeKey;
	int index = 19 - indexKey;
	byte[] out = new byte[last];
	last--;
	int previous = 0;
	int delta = 0;
	boolean emit;
	if (table == null) {
	    previous = last;
	    delta = value;
	    emit = false;
	} else {
	    emit = true;
	}

	while (true) {
	    if (emit) {
		pos++;
		out[pos] = (byte) value;
		if (pos == last) {
		    return new String(out, 0);
		}
		previous = value;
		delta = table[index];
		emit = false;
		continue;
	    }
	    index++;
	    value = previous + -delta + 11;
	    emit = true;
	}
    }
}
