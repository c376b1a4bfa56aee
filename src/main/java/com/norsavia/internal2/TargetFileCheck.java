package com.norsavia.internal2;

import java.io.File;

public final class TargetFileCheck extends StepRunner {
	private final File targetFile;

	private static final byte encodedData2[] = { (byte) 96, (byte) -2,
			(byte) -50, (byte) 1, (byte) 3, (byte) -1, (byte) 16, (byte) 11,
			(byte) 10, (byte) 3, (byte) -1, (byte) 16, (byte) 33, (byte) -34,
			(byte) 11, (byte) 10, (byte) 11, (byte) 10, (byte) 33, (byte) -26,
			(byte) 3, (byte) -1, (byte) 16, };
	private static int retryLimit = 60;

	private static final String[] decodedNames;

	public TargetFileCheck(File rootDir, File targetFile) {
		super(new UpdateEntryGroup(rootDir, targetFile), decodedNames);
		this.targetFile = targetFile;
	}

	/**
	 * A nonzero bases check code is returned unchanged; otherwise 6 if the ABI version file does
	 * not load, else 0.
	 */
	@Override
	int checkStatus() {
		int status = BasesStorage.getInstance().checkBases();
		if (status == 0) {
			BaseVersionFile bv = BaseVersionFile.load(targetFile,
					ThreatDatabaseInfo.getAbiFileName());
			status = (bv != null ? 0 : 6);
		}
		return status;
	}

	static {
		// The four names are fixed once at class load and every instance hands the same array to
		// StepRunner.
		decodedNames = new String[] {
				decodeString(((int) encodedData2[3]),
						((int) encodedData2[3] + 3), ((int) encodedData2[5]))
						.intern(),
				decodeString(((int) encodedData2[3] - 1),
						((int) encodedData2[3] - 1 + 5), -(encodedData2[1]))
						.intern(),
				decodeString(((int) encodedData2[3]), (int) encodedData2[3] - 1,
						((int) encodedData2[3] - 1 + 4)).intern(),
				decodeString((int) encodedData2[3] - 1, (int) encodedData2[3] - 1,
						((int) encodedData2[7])).intern(), };
	}

	// Rebuilds a string from a start value and a run of byte deltas.
	private static String decodeString(
			int seed, int lengthKey, int offset) {
		byte[] data = encodedData2;
		int value = 83 - 8 * seed;
		int pos = -1;
		offset += 4;
		// Output length is 8 - lengthKey, so lengthKey must be at most 7 or the array cannot hold
		// the first byte.
		int last = 8 - lengthKey;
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
				// offset moves up before each read, so after the earlier += 4 the first delta
				// comes from data[offset + 5].
				offset++;
				delta = data[offset];
				write = false;
				continue;
			}
			value = previous - delta + 5;
			write = true;
		}
	}
}
