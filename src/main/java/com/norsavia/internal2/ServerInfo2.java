/*
 * Reads four strings from one JSON object through the shared parser: a primary host, an update
 * URL, a report URL and a backup host. Keys come from decodeString, and an absent value leaves
 * that field null.
 */
package com.norsavia.internal2;

import org.json.JSONObject;

public class ServerInfo2 {

    public String updateUrl;
    public String reportUrl;
    public String backupHost;
    public String primaryHost;
    final LicenseDetails owner;
    private static final byte[] stringTable = {79, 14, -121, -23, -24, 3, 9,
	    -21, 14, 0, 27, 0, 14, -30, 16, 11, 29, 1, 3, -5, 2, 22};
    private static int tableSeed = 49;

    public ServerInfo2(LicenseDetails owner, JSONObject json) {
	this.owner = owner;

	byte primaryIndex = (byte) stringTable[1];
	byte primarySize = (byte) stringTable[17];
	this.primaryHost = owner.owner.parser.getString(json, decodeString(primaryIndex,
		primarySize, primarySize | 0xc).intern());
	this.updateUrl = owner.owner.parser.getString(json, decodeString(
		stringTable[20], stringTable[9], stringTable[9]).intern());
	this.reportUrl = owner.owner.parser.getString(json, decodeString(
		-stringTable[17], stringTable[17], stringTable[20]).intern());
	this.backupHost = owner.owner.parser.getString(json, decodeString(
		(byte) stringTable[6] - 1, stringTable[9], stringTable[20])
		.intern());
    }

    // Decodes a string from the obfuscated byte table
    private static String decodeString(int index, int sizeKey, int value) {
	byte[] table = stringTable;
	index += 4;
	// The key is 7 - 3 * sizeKey bytes long, so sizeKey 0 gives 7 and 2 gives 1. A sizeKey of 3 or
	// more gives a negative size, and new byte[] throws NegativeArraySizeException.
	int last = 7 - 3 * sizeKey;
	int pos = 0;
	value += 65;
	byte[] out = new byte[last];
	last--;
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
		// The post-increment compares before advancing, so the loop returns right after writing
		// out[last]. Each later byte is the previous one minus a table entry plus 14, reading from
		// index + 5 onward.
		if (pos++ == last) {
		    return new String(out, 0);
		}
		previous = value;
		index++;
		delta = table[index];
		emit = false;
		continue;
	    }
	    value = previous + -delta + 14;
	    emit = true;
	}
    }
}
