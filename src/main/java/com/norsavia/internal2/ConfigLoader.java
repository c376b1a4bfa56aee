/*
 * Parses two license tickets into a header (LicenseInfo3) and a body (LicenseInfo2), and serves as
 * the JSON access layer those objects and their nested parts call back into while they are built.
 * Every getter wraps an org.json call, prints any JSONException and returns 0 or null instead, so
 * a bad field does not abort construction. The static parseTimestamp, shared by LicenseInfo2 and
 * getLongArray, turns date-time text into epoch milliseconds with a regular expression and a
 * zero-offset calendar. The constructor rejects the pair when the body ticket's type does not
 * match the header's product name.
 */
package com.norsavia.internal2;

import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigLoader {

    public int count;
    private LicenseInfo3 header;
    private LicenseInfo2 body;
    private static final byte[] stringTable = {115, -94, 27, -73, -10, -11,
	    50, -56, -12, -27, 67, -77, 80, -8, 1, -56, -12, -27, 69, -79, 80,
	    -8, 1, -56, -12, -27, 69, -79, 80, -47, 40, -56, -12, -27, 69, -79,
	    80, -21, 14, -56, -12, -27, 69, -79, 80, -21, 14, -56, -12, -27, 69,
	    -79, 80, -55, 42, 2, -56, -12, 53, -2, -53, 50};
    private static int tableSeed = 241;

    int getInt(JSONObject json, String key) {
	try {
	    return json.getInt(key);
	} catch (JSONException e) {
	    e.printStackTrace();
	    return 0;
	}
    }

    String getString(JSONObject json, String key) {
	try {
	    return json.getString(key);
	} catch (JSONException e) {
	    e.printStackTrace();
	    return null;
	}
    }

    JSONObject getJsonObject(JSONObject json, String key) {
	try {
	    if (json.isNull(key)) {
		return null;
	    }
	    return json.getJSONObject(key);
	} catch (JSONException e) {
	    e.printStackTrace();
	    return null;
	}
    }

    /**
     * Unlike getStringArray there is no isNull check, so an absent key reaches getJSONArray,
     * throws, and yields null. One non-integer element also makes the whole result null.
     */
    int[] getIntArray(JSONObject json, String key) {
	try {
	    JSONArray array = json.getJSONArray(key);
	    int length = array.length();
	    int[] result = new int[length];
	    for (int i = 0; i < length; i++) {
		result[i] = array.getInt(i);
	    }
	    return result;
	} catch (JSONException e) {
	    e.printStackTrace();
	    return null;
	}
    }

    String[] getStringArray(JSONObject json, String key) {
	// isNull is true both for an absent key and for an explicit JSON null, so either case returns
	// null without printing a stack trace.
	if (json.isNull(key)) {
	    return null;
	}
	try {
	    JSONArray array = json.getJSONArray(key);
	    int length = array.length();
	    String[] result = new String[length];
	    for (int i = 0; i < length; i++) {
		result[i] = array.getString(i);
	    }
	    return result;
	} catch (JSONException e) {
	    e.printStackTrace();
	    return null;
	}
    }

    long[] getLongArray(JSONObject json, String key) {
	// Each element is parsed with full precision, and an element the pattern does not match
	// becomes 0 instead of failing the array.
	String[] stringArray = getStringArray(json, key);
	if (stringArray == null) {
	    return null;
	}
	int length = stringArray.length;
	long[] result = new long[length];
	for (int i = 0; i < length; i++) {
	    result[i] = parseTimestamp(stringArray[i], true);
	}
	return result;
    }

    public ConfigLoader(Ticket t1, Ticket t2) throws JSONException, IOException {
	// The header is built first because the check below compares against its productName. This
	// instance is passed in before construction ends, so the nested objects can use the getters
	// above.
	this.header = new LicenseInfo3(this, t1.getTicketJson());
	this.body = new LicenseInfo2(this, t2.getTicketJson());

	// equalsIgnoreCase makes the match case-insensitive. A null productName, which getString
	// returns for a missing field, compares false and also throws.
	if (!t2.getTicketType().equalsIgnoreCase(header.productName)) {
	    throw new IOException();
	}
    }

    public LicenseInfo3 getHeader() {
	return header;
    }

    public LicenseInfo2 getBody() {
	return body;
    }

    static long parseTimestamp(String timeText, boolean full) {
	byte patternKey = stringTable[14];
	Pattern p = Pattern.compile(decodeString(patternKey, patternKey - 1, stringTable[14]).intern());

	// timeText must not be null, because Pattern.matcher throws NullPointerException on null
	// input.
	Matcher m = p.matcher(timeText);
	Vector<String> vector = new Vector<String>();
	// Each match adds its seven groups in order, so two matches fill fourteen entries and only the
	// first seven are used.
	while (m.find()) {
	    vector.add(m.group(1));
	    vector.add(m.group(2));
	    vector.add(m.group(3));
	    vector.add(m.group(4));
	    vector.add(m.group(5));
	    vector.add(m.group(6));
	    vector.add(m.group(7));
	}

	// Fewer than seven entries means nothing matched, and 0 is returned in place of a timestamp.
	if (vector.size() < 7) {
	    return 0;
	}

	String time[] = new String[vector.size()];
	time = vector.toArray(time);

	byte zoneKey = stringTable[14];
	// A SimpleTimeZone with raw offset 0 and no daylight rule keeps the offset at zero whatever
	// its ID, so results are UTC milliseconds.
	GregorianCalendar out = new GregorianCalendar(new SimpleTimeZone(0,
		decodeString(zoneKey - 1, zoneKey, zoneKey - 1).intern()));
	out.set(GregorianCalendar.YEAR, Integer.parseInt(time[0]));
	// Calendar months count from 0, so a month of 3 in the text becomes index 2.
	out.set(GregorianCalendar.MONTH, Integer.parseInt(time[1]) - 1);
	out.set(GregorianCalendar.DAY_OF_MONTH, Integer.parseInt(time[2]));

	if (full) {
	    out.set(GregorianCalendar.HOUR_OF_DAY, Integer.parseInt(time[3]));

	    out.set(GregorianCalendar.MINUTE, Integer.parseInt(time[4]));

	    out.set(GregorianCalendar.SECOND, Integer.parseInt(time[5]));

	    out.set(GregorianCalendar.MILLISECOND, Integer.parseInt(time[6]));
	} else {
	    // Without full precision the time is forced to the last millisecond of the day,
	    // 23:59:59.999, so a date-only limit covers the whole day.
	    out.set(GregorianCalendar.HOUR_OF_DAY, 23);

	    out.set(GregorianCalendar.MINUTE, 59);

	    out.set(GregorianCalendar.SECOND, 59);

	    out.set(GregorianCalendar.MILLISECOND, 999);
	}

	return out.getTimeInMillis();
    }

    // Decodes a string from the obfuscated byte table
    private static String decodeString(int size, int offset, int initial) {
	byte[] table = stringTable;
	// The key is 54 * size + 3 bytes long, so size 1 gives 57. It starts at 23 * initial + 71, and
	// each later byte is the previous one minus the next table entry minus 4. The first entry read
	// is at 6 - 2 * offset.
	int index = 5 - 2 * offset;
	int pos = 0;
	int end = 54 * size;
	end += 3;
	int value = 23 * initial;
	value += 71;
	byte[] out = new byte[end];
	end--;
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
		index++;
		out[pos] = (byte) value;
		if (pos == end) {
		    // String(byte[], int) puts the given 0 in each char's high byte, so each char holds
		    // the low eight bits of one byte.
		    return new String(out, 0);
		}
		previous = value;
		pos++;
		delta = table[index];
		emit = false;
		continue;
	    }
	    value = previous + -delta - 4;
	    emit = true;
	}
    }
}
