/*
 * Builds the detail section of a license body: a product name, a product id and a license type,
 * then up to six nested objects, each made only when its JSON child exists. Each nested object
 * receives this instance and reaches the parser through owner.owner.parser, so owner is assigned
 * first. A missing scalar leaves null or 0. A missing, null or non-object child leaves its field
 * null, so callers must check limits, counts, servers, features, timeSettings and arrays before
 * use.
 */
package com.norsavia.internal2;

import org.json.JSONObject;

public class LicenseDetails {
    public String productName;
    public int productId;
    public int licenseType;

    final LicenseInfo2 owner;
    public ValueRange limits;
    public CountSettings counts;
    public ServerInfo2 servers;

    public ScanSettings features;
    public ScheduleSettings timeSettings;
    public ArrayConfig arrays;
    private static final byte[] stringTable = {15, 106, 108, -13, 26, -9, -1,
	    6, 2, -17, -20, 14, 10, -8, 32, -17, -2, 10, -44, 34, -11, 6, 44,
	    -3, -7, -6, -9, -5, 16, -14, 3, -4, -40, 34, -11, 6, 47, -5, -2,
	    -8, -5, -11, 10, -44, 34, -11, 6, 26, -9, -1, 6, 2, -13, 2, -10,
	    -27, 16, 5, -8, -5, 14, -46, 34, -11, 6, 26, -9, -1, 6, 2, -17,
	    -20, 34, -12, -14, 30, 11, -19, 12, -12, 4, 1, -14, 3, -4, 26, -9,
	    -1, 6, 2, -17, -39, 32, -3, 2, 8, -14, 3, -4, -16, 8, -38, 34, -11,
	    6, 31, -22, 14, -19, 12, -12, 4, 1, -14, 3, -4, -40, 34, -11, 6};
    private static int tableSeed = 104;

    public LicenseDetails(LicenseInfo2 owner, JSONObject details) {
	this.owner = owner;

	this.productName = owner.parser.getString(details,
		decodeString(stringTable[30], 70, stringTable[8]));
	this.productId = owner.parser.getInt(details,
		decodeString(stringTable[76], 60, stringTable[8]));

	this.licenseType = owner.parser.getInt(details,
		decodeString(stringTable[76], stringTable[6], stringTable[8]));

	int i = stringTable[81];
	i--;
	// getJsonObject returns null for an absent key, an explicit JSON null or a value that is not
	// an object, and the guard below then skips building the section.
	JSONObject json = owner.parser.getJsonObject(details,
		decodeString(i, -stringTable[9], stringTable[7]));
	if (json != null) {
	    this.limits = new ValueRange(this, json);
	}

	json = owner.parser.getJsonObject(details,
		decodeString(stringTable[76], 42, stringTable[12]));
	if (json != null) {
	    this.counts = new CountSettings(this, json);
	}

	json = owner.parser.getJsonObject(details,
		decodeString(stringTable[8], stringTable[105],
			stringTable[30]));
	if (json != null) {
	    this.servers = new ServerInfo2(this, json);
	}

	json = owner.parser.getJsonObject(details,
		decodeString(stringTable[11], 0 - stringTable[5], stringTable[81] - 1));
	if (json != null) {
	    this.features = new ScanSettings(this, json);
	}

	json = owner.parser.getJsonObject(details,
		decodeString(18, tableSeed - 4, 0 - stringTable[24]));
	if (json != null) {
	    this.timeSettings = new ScheduleSettings(this, json);
	}

	byte arraysValue = stringTable[76];

	json = owner.parser.getJsonObject(details, decodeString(arraysValue, 80,
		stringTable[78]));
	if (json != null) {
	    this.arrays = new ArrayConfig(this, json);
	}
    }

    // Decodes a string from the obfuscated byte table
    private static String decodeString(int value, int index, int length) {
	// Unlike the other decoders this one adds: each later byte is the previous one plus the next
	// table entry plus 3. The first entry read is at index + 5, and the result holds length + 9
	// bytes starting at value + 65. The string is interned here, so callers pass it straight to
	// the parser.
	value += 65;
	int pos = -1;
	byte[] table = stringTable;
	length += 9;
	index += 4;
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
		pos++;
		out[pos] = (byte) value;
		index++;
		if (pos == length) {
		    return new String(out, 0).intern();
		}
		previous = value;
		delta = table[index];
		emit = false;
		continue;
	    }
	    value = previous + delta + 3;
	    emit = true;
	}
    }
}
