/*
 * Parses the body ticket: an expiry instant with full time, a level and a trial-day count as
 * integers, an end date rounded to the end of its day, and an optional detail section. All access
 * goes through the ConfigLoader passed in, kept so that LicenseDetails and its parts reach the
 * same getters as owner.parser. Keys come from decodeString, and a missing integer becomes 0.
 */
package com.norsavia.internal2;

import org.json.JSONObject;

public final class LicenseInfo2 {

    public long expiryDate;
    public int level;
    public int trialDays;
    public long endDate;
    public LicenseDetails details;
    final ConfigLoader parser;
    private static final byte[] stringTable = {103, 117, 11, -56, -27, 8, 0,
	    -7, -3, 16, 18, -28, 20, -4, 4, 20, -31, 21, -15, 0, 34, -19, -2,
	    10, -45, 9, 13, -15, 13, -4, 3, 15, -9, 33, -32, 13, 1, 38, -35,
	    -12, 17, -11, 32, -19, 8, -6, 8, -13, 49, -49, 10, 9, -7, 19, -17,
	    13, -4, 3, -45, 9, 13, -15, 13, -4, 3, 15, -9, 33, -32, 13, 1, 38,
	    -35, -12, 17, -11, 40, -27, 8, 0, -7, -3, 16, 34, -49, 10, 9, -7,
	    19, -17, 13, -4, 3, -27, 8, 0, -7, -3, 16, 34, -49, 10, 9, -7, 19,
	    -17, 13, -4, 3, 28, -19, -2, 10, -27, 8, 0, -7, -3, 16, 23, -15,
	    -15, 19, -10, 10, -13, 17, -11, 1};
    private static int tableSeed = 221;

    public LicenseInfo2(ConfigLoader parser, JSONObject idesJson) {
	this.parser = parser;

	byte expiryValue = (byte) stringTable[36];
	// The field must be present: a missing key gives null from getString, and parseTimestamp
	// passes that to Pattern.matcher, which throws NullPointerException.
	this.expiryDate = ConfigLoader.parseTimestamp(parser.getString(
		idesJson,
		decodeString(expiryValue, expiryValue | 0x6c, stringTable[14])),
		true);

	byte levelValue = stringTable[6];
	this.level = parser
		.getInt(idesJson,
			decodeString(levelValue, levelValue | 0x37, stringTable[53]));

	byte trialValue = (byte) stringTable[6];
	this.trialDays = parser.getInt(idesJson, decodeString(trialValue, trialValue | 0x59,
		stringTable[10]));

	// Passing false makes the calendar ignore any time in the text and use 23:59:59.999 of that
	// date.
	this.endDate = ConfigLoader.parseTimestamp(
		parser.getString(idesJson, decodeString(stringTable[36],
			stringTable[12], stringTable[14])), false);

	byte detailsValue = stringTable[36];
	byte detailsOffset = stringTable[6];
	JSONObject json = parser.getJsonObject(idesJson,
		decodeString(detailsValue, detailsOffset, detailsOffset));

	// The detail section is optional, and details stays null when it is absent.
	if (json != null) {
	    details = new LicenseDetails(this, json);
	}
    }

    // Decodes a string from the obfuscated byte table
    private static String decodeString(int initial, int offset, int length) {
	// The key has length + 17 bytes and starts at 6 * initial + 70. Each later byte is the
	// previous one minus a table entry plus 2, reading from 113 - offset onward, with the index
	// advancing after each read.
	int value = 6 * initial;
	value += 70;
	length += 17;
	int pos = 0;
	byte[] table = stringTable;
	int index = 113 - offset;
	byte[] out = new byte[length];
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
		if (pos == length) {
		    return new String(out, 0).intern();
		}
		previous = value;
		delta = table[index];
		emit = false;
		continue;
	    }
	    index++;
	    value = previous + -delta + 2;
	    emit = true;
	}
    }

}
