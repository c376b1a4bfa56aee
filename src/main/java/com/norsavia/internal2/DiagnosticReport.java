/*
 * Holds the state of one timed operation and writes it into a StringBuilder as a single text
 * record: tag, elapsed time, status, an optional escaped detail, an optional entry list and any
 * error message. The literal pieces of that record come from decodeString, which rebuilds text
 * from the dataBytes table. The static initializer uses the same routine to build the pattern for
 * dateFormat, which formatTime applies to startTime.
 */
package com.norsavia.internal2;

import com.norsavia.securestorage.database.SQLiteConnection;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public final class DiagnosticReport {

	public String tag;
	public String detail;
	public Exception error;
	public long startTime;
	public long endTime;
	public boolean completed;
	public int code;
	public ArrayList<Object> entries;
	/**
	 * Built once in the static initializer from a decoded pattern and the default locale, and
	 * shared by every instance.
	 */
	private final static SimpleDateFormat dateFormat;
    private static final byte[] dataBytes = {
		44, 47, -126, -90, -6,
		83, -65, -6, -8, 12,
		-84, 5, 0, 4, 75,
		5, -8, -3, 7, 1,
		-3, 7, 0, 5, -5,
		7, -7, 9, 0, 12,
		-66, -7, -5, 10, 35,
		-49, 11, -12, 54, -30,
		-6, -83, -1, 19, -17,
		-2, 15, 1, 68, -38,
		-23, 5, 15, 10, -2,
		31, -13, 13, -2, 18, 
		0, -2, 0, 1, -1, 
		1, 12, -83, 2, 5,
		47, 27, 12, -69, -19,
		21, -2, -11, -4, 11, 
		-6, 1, 49, 27, 0 ,
		0, 0, 76, -32, 0, 
		32, -55, 0, 68, -40,
		0, 14, -51, 0, 51,
		-57, 0, 69, -37, 0,
		0
	};
    private static int sMask = 253;

	DiagnosticReport(){

	}
	
	/**
	 * For a completed report the elapsed time is endTime - startTime, so startTime 1000 and
	 * endTime 1250 append 250. Otherwise it is measured against the current clock and shows the
	 * time elapsed so far.
	 */
	public void appendTo(StringBuilder output, boolean detailed) {
		output.append(tag);
		if(completed){
			output.append(decodeString(347 & sMask, -dataBytes[44], dataBytes[11]))
			.append(endTime - startTime)
			.append(decodeString(dataBytes[9], dataBytes[75], dataBytes[34]));
		}else{
			output.append(decodeString(347 & sMask, dataBytes[96], 38 & sMask))
			.append(System.currentTimeMillis() - startTime)
			.append(decodeString(dataBytes[9], -dataBytes[44], dataBytes[42]));
		}
		
		output.append(decodeString(347 & sMask, 22 & sMask, dataBytes[99]))
		.append(getStatusText());
		
		// The detail text is passed through SQLiteConnection.escapeString before it is appended.
		if(detail != null){
			output.append(decodeString(335 & sMask, 16 & sMask, 45 | (16 & sMask)))
			.append(SQLiteConnection.escapeString(detail))
			.append(decodeString(87, 62 & 87, dataBytes[13]));
		}
		
		// Entries are written only when detailed is set and the list is non-null and non-empty. A
		// separator goes before every entry but the first. Null entries and byte arrays get fixed
		// text instead of their contents, Strings are wrapped on both sides in the fragment that
		// also closes the detail, and any other object is appended via its toString.
		if(detailed && entries != null && entries.size() != 0){
			output.append(decodeString(335 & sMask, dataBytes[36], 26 & sMask));
			for(int i = 0, count = entries.size(); i < count; i++){
				Object entry = entries.get(i);
				if(i != 0) {
					output.append(decodeString(335 & sMask, dataBytes[75], dataBytes[13]));
				}
				if(entry == null){
					output.append(decodeString(dataBytes[36], dataBytes[43], dataBytes[75]));
				}else if(entry instanceof byte[]){
					output.append(decodeString(63 & sMask, dataBytes[46], dataBytes[0]));
				}else if(entry instanceof String){
					output.append(decodeString(87, 62 & 87, dataBytes[13]))
					.append((String)entry)
					.append(decodeString(87, 62 & 87, dataBytes[13]));
				}else{
					output.append(entry);
				}
			}
			output.append(decodeString(30 & sMask, dataBytes[75] + 1, dataBytes[75]));
		}
		
		if(error != null){
			output.append(decodeString(335 & sMask, dataBytes[33], dataBytes[48] - 1))
			.append(error.getMessage())
			.append(decodeString(87, 62 & 87, dataBytes[13]));
		}
	}

	/**
	 * There are three outcomes, each with its own fragment: not completed, completed with an
	 * error, and completed without one.
	 */
	private String getStatusText() {
		if(!completed)
			return decodeString(dataBytes[18], (sMask & 16), dataBytes[46]);
		
		return error != null ? decodeString(dataBytes[43], -dataBytes[44], dataBytes[33]) : 
				decodeString(-dataBytes[4], dataBytes[96], (sMask & 55));
	}

	final String formatTime() {
		return dateFormat.format(new Date(startTime));
	}
	
	// Decodes an obfuscated string from dataBytes
	private static String decodeString(int initializer, int minus, int pos) {
        int token = 0;
        byte[] data = dataBytes;
        int c = pos + 4;
        int key = 23 - minus;
        int shift = 121 - initializer;
        byte[] buf = new byte[key];
        int prev = 0;
        int delta = 0;
        boolean parity = true;
        
        if (data == null) {
            parity = false;
            prev = c;
            delta = shift;
        }
        while (true) {

            if (parity) {
                c++;
                buf[token++] = (byte) shift;
                if (token == key) {
                    return new String(buf, 0).intern();
                }
                prev = shift;
                delta = data[c];
                parity = false;
                continue;
            }

            shift = prev - delta;
            parity = true;
        }
    }
	static {
		byte initializer = dataBytes[12];
		dateFormat = new SimpleDateFormat(decodeString(initializer, initializer, initializer | 0x4f), Locale.getDefault());
	}
	
}
