/*
 * Supplies Apache HttpClient parameters for URL scans. Each call builds a new BasicHttpParams
 * holding one parameter, whose name and system-property key come from decodeString, plus
 * connection and socket timeouts that are both set to ScannerImpl.getScanTimeout().
 */
package com.norsavia.internal2;

import com.norsavia.antivirus.UrlScanParams;
import com.norsavia.antivirus.impl.ScannerImpl;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpScanParams implements UrlScanParams { 
	public HttpScanParams(ScannerImpl scanner) {
		this.scanner = scanner;
    }

	@Override
	public HttpParams getHttpParams() {
        HttpParams params = new BasicHttpParams();
        // The key and the property name come from two decodeString calls with different arguments,
        // the second derived from decodeSeed.
        params.setParameter(decodeString(0, 0, (0) | 8).intern(), 
        							System.getProperty((decodeString(decodeSeed & 7, (decodeSeed & 7) - 1, ((decodeSeed & 7) - 1) - 1).intern())));
        HttpConnectionParams.setConnectionTimeout(params, ScannerImpl.getScanTimeout());
        HttpConnectionParams.setSoTimeout(params, ScannerImpl.getScanTimeout());

        return params;
	}
	
	final ScannerImpl scanner;
	private static int decodeSeed = 0x79;
	private static final byte[] encodedBytes = { 0x3b,-50,-116,-99,-10,2,6,68,-49,-4,4,-7,-4,-10,2,6,68,-69,4,16,-11,19,-4,4,-7,-4, };
	
	/**
	 * Builds a string of length 14 - 4*idx1 starting from the value 104 + 4*idx2. Each next value
	 * is the previous value minus encodedBytes[index] plus 2, and index is advanced before it is
	 * used, so the first byte read is at idx3 + 5. The two-argument String constructor uses 0 as
	 * the high byte of every char.
	 */
	private static String decodeString(int idx1, int idx2, int idx3) {
		byte[] encodedData = encodedBytes;
		int decodedLen = 14 - (4*idx1);
		int value = (4*idx2) + 104;
		int index = idx3 + 4;
		byte[] decodedData = new byte[decodedLen];
		int i = 0;
		while (true) {
			decodedData[i] = (byte) value;
			index++;
			if (i == decodedLen - 1) {
				return new String(decodedData, 0);
			}
			i++;
			value = value - encodedData[index] + 2;
		}
	}
}
