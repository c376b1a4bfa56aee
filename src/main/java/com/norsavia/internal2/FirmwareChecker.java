/*
 * Checks the running firmware by passing the device model and incremental build number to
 * FirmwareVerification. It then turns the returned Result into a FirmwareCheckResult, mapping the
 * verdict and carrying the update incremental number through unchanged. The message for an
 * unrecognised verdict is rebuilt by decodeFirmwareString from the byte table at the end of the
 * class.
 */
package com.norsavia.internal2;

import android.os.Build;

import com.dorrarex.components.firmware.FirmwareVerification;
import com.dorrarex.components.firmware.Result;
import com.dorrarex.components.firmware.Verdict;
import com.norsavia.firmware.FirmwareCheckResult;
import com.norsavia.firmware.FirmwareCheckVerdict;

import java.io.IOException;

public class FirmwareChecker {
	private final FirmwareVerification verifier = new FirmwareVerification();
	
	/**
	 * An IOException from verify propagates to the caller unchanged, and there is no retry.
	 */
	public FirmwareCheckResult checkFirmware() throws IOException {
		Result result = verifier.verify(Build.MODEL, Build.VERSION.INCREMENTAL);
		return toCheckResult(result);
	}

	private FirmwareCheckResult toCheckResult(Result result) {
		FirmwareCheckVerdict verdict = toCheckVerdict(result.getVerdict());
		return new FirmwareCheckResult(verdict, result.getUpdateIncrementalNumber());
	}

	private FirmwareCheckVerdict toCheckVerdict(Verdict verdict) {
		// A null verdict fails here with NullPointerException before any case is tried.
		switch (verdict) {
			case Good:
				return FirmwareCheckVerdict.Trusted;
			case Bad:
				return FirmwareCheckVerdict.Untrusted;
			case Unknown: 
				return FirmwareCheckVerdict.Unknown;
			// Reached only for a Verdict constant with no case above; the verdict is appended to
			// the decoded message.
			default: throw new IllegalArgumentException(decodeFirmwareString(firmwareEncodedBytes[8], firmwareEncodedBytes[8], firmwareEncodedBytes[8]).intern() + verdict);
		}
	}

	// Rebuilds an obfuscated string by subtracting successive deltas from the encoded table.
	private static String decodeFirmwareString(int offsetSeed, int valueSeed, int lengthSeed)
	{
		// The first byte is 2 × valueSeed + 85, and the output length is 26 − 3 × lengthSeed, so
		// lengthSeed 2 gives 20 bytes. Index starts at 3 − 2 × offsetSeed and is advanced before
		// each read, and each later byte is the previous byte minus table[index].
		int index = 3 - 2 * offsetSeed;
		int value = 2 * valueSeed;
		value += 85;
		int position = 0;
		final byte[] table = firmwareEncodedBytes;
		int length = 26 - 3 * lengthSeed;
		byte[] output = new byte[length];
		int previous = 0;
		int delta = 0;
		boolean emit;
		if (table == null) {
			previous = value;
			delta = length;
			emit = false;
		} else {
			emit = true;
		}
		while (true) {
			if (emit) {
				output[position] = (byte) value;
				position++;
				index++;
				if (position == length) {
					return new String(output, 0);
				}
				previous = value;
				delta = table[index];
				emit = false;
				continue;
			}
			value = previous - delta;
			emit = true;
		}
	}

	private static final byte[] firmwareEncodedBytes = {51, -41, -54, -97, -25, -5, -2, 5, 0, 1, -3, -2, 15, 1, 68,
			-54, -15, -13, 14, -5, 6, -17, 84, -84, -5, 9, 11, 43, 26};
	private static int firmwareMask = 156;
}
