package com.norsavia.internal2;

import android.util.Log;

/**
 * Base for checks run over a StepGroup; subclasses supply checkStatus, where 0 and 1 count as
 * success.
 */
abstract class StepRunner implements BaseProvider {
	abstract int checkStatus();

	protected final StepGroup delegate;
	protected final String[] lookupNames;

	protected StepRunner(StepGroup group, String[] names) {
		this.delegate = group;
		this.lookupNames = names;
	}

	@Override
	public String[] getFileNames() {
		return this.lookupNames;
	}


	private static final byte[] encodedData = { (byte) 108, (byte) 15,
			(byte) -75, (byte) 72, (byte) 16, (byte) 1, (byte) -3,
			(byte) 14, (byte) -88, (byte) 71, (byte) -4, (byte) 9,
			(byte) 4, (byte) -6, (byte) 0, (byte) -67, (byte) 88,
			(byte) -13, (byte) 12, (byte) -11, (byte) -71, (byte) 68,
			(byte) 13, (byte) -10, (byte) 2, (byte) -42, (byte) -25,
			(byte) -4, (byte) 9, (byte) 4, (byte) -6, (byte) 0,
			(byte) -67, (byte) 85, (byte) -4, (byte) -78, (byte) 66,
			(byte) 16, (byte) 1, (byte) -3, (byte) 14, (byte) -88,
			(byte) 83, (byte) -12, (byte) 15, (byte) 2, (byte) -4,
			(byte) 4, (byte) -12, (byte) 0, (byte) -67, (byte) 67,
			(byte) 0, (byte) 19, (byte) -13, (byte) 15, (byte) -56,
			(byte) -25, (byte) 0, (byte) 3, (byte) 9, (byte) 11,
			(byte) -4, (byte) -79, (byte) 71, (byte) -4, (byte) 9,
			(byte) 4, (byte) -6, (byte) 0, };
	private static int encodedKey = 248;

	/**
	 * Returns 1 when no member is active and 2 after running a partly active group. Otherwise
	 * returns the first checkStatus code, even if the retry succeeds.
	 */
	@Override
	public final int evaluate(ScanRequest listener) {
		if (!this.delegate.isAnyActive()) {
			return 1;
		} else if (!this.delegate.isAllActive()) {
			Log.e(getClass().getSimpleName(), decodeString((encodedData[12]),
					(encodedData[14]), (encodedData[14])).intern());
			this.delegate.runAll(listener);
			return 2;
		} else {
			int resultCode = checkStatus();
			switch (resultCode) {
				case 0:
				case 1:
					this.delegate.finishAll(listener);
					break;
				default:

					Log.e(getClass().getSimpleName(), decodeString(
							(encodedData[12] + 1), 54, (encodedData[61])).intern()
							+ resultCode);
					// A failing code reruns every step and checks once more; a failed retry is
					// logged with the first code, not the retry code.
					this.delegate.runAll(listener);
					int retryCode = checkStatus();
					if ((retryCode != 0) && (retryCode != 1)) {
						Log.e(getClass().getSimpleName(),
								(decodeString((encodedData[14]),
										(encodedData[14] | 31),
										(encodedData[53])).intern())
										+ resultCode);
					}
			}

			return resultCode;
		}
	}

	// Rebuilds a string from a start value and a run of byte deltas.
	private static String decodeString(
			int seed, int offsetKey, int lengthKey) {
		int value = 102 - seed;
		byte[] data = encodedData;
		int pos = -1;
		// Output holds lengthKey + 13 bytes, so lengthKey must be above -13; offset starts at 58 -
		// offsetKey.
		int last = lengthKey + 13;
		int offset = 58 - offsetKey;
		byte[] out = new byte[last];
		last--;
		int previous = 0;
		int delta = 0;
		boolean write;
		if (data == null) {
			previous = last;
			delta = value;
			write = false;
		} else {
			write = true;
		}
		while (true) {
			if (write) {
				pos++;
				out[pos] = (byte) value;
				if (pos == last) {
					return new String(out, 0);
				}
				previous = value;
				delta = data[offset];
				write = false;
				continue;
			}
			value = previous + delta - 1;
			// offset moves up only after a delta is read, so the first delta comes from data[58 -
			// offsetKey].
			offset++;
			write = true;
		}
	}
}
