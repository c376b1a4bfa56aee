/*
 * When the intent's action equals a decoded action string, takes the package name from the
 * intent's data URI and asks the ApplicationThreatStore to remove that package and notify. Intents
 * with any other action are ignored.
 */
package com.norsavia.internal2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ThreatStorePackageReceiver extends BroadcastReceiver {

final ApplicationThreatStore threatStore;
    
    ThreatStorePackageReceiver(ApplicationThreatStore threatStore){
		this.threatStore = threatStore;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	
		if((decodeString(encodedBytes[9], encodedBytes[8], encodedBytes[9])).intern().equals(intent.getAction())){
			// The scheme-specific part of the data URI is the package name without its scheme,
			// still in encoded form.
			String packageName = intent.getData().getEncodedSchemeSpecificPart();

			threatStore.removeAndNotify(packageName);
		}
    }
	private static int decodeSeed = 0xE1;
	private static final byte[] encodedBytes = { 0x23,-49,46,-33,18,-5,19,2,-1,0,-49,64,10,11,-10,14,11,-65,56,7,22,-6,11,4,-59,39,-10,7,13,-5,11,3,31,-8,-8,13,7,12,-12,4, };
	
	/**
	 * Builds a string of length 2*idx3 + 37 starting from the value 4*idx1 + 97. index is advanced
	 * before each store, so the first byte read is at idx2 + 5. Unlike the other decoders here,
	 * each next value adds encodedBytes[index] and subtracts 5.
	 */
	private static String decodeString(int idx1, int idx2, int idx3) {
		byte[] encodedData = encodedBytes;
		int decodedLen = (2*idx3) + 37;
		int value = (4*idx1) + 97;
		int index = idx2 + 4;
		byte[] decodedData = new byte[decodedLen];
		int i = 0;
		while (true) {
			index++;
			decodedData[i] = (byte) value;
			if (i == decodedLen - 1) {
				return new String(decodedData, 0);
			}
			i++;
			value = value + encodedData[index] - 5;
		}
	}
}
