package com.norsavia.internal2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Passes every StepGroup call on to four FileUpdateSource entries, one per name, all sharing
 * backupDir.
 */
class UpdateEntryGroup implements StepGroup {

	private final File rootDir;
	private final File backupDir;


	private List<FileUpdateSource> entries = new ArrayList<FileUpdateSource>();

	private static final byte[] encodedPaths = { (byte) 50, (byte) 9,
			(byte) 100, (byte) -86, (byte) -3, (byte) 1, (byte) -16, (byte) -11,
			(byte) -10, (byte) -3, (byte) 1, (byte) -16, (byte) -33,
			(byte) 34, (byte) -11, (byte) -10, (byte) -11, (byte) -10,
			(byte) -33, (byte) 26, (byte) -3, (byte) 1, (byte) -16, };
	private static int encodedOffset = 134;

	public UpdateEntryGroup(File rootDir, File backupDir) {
		this.rootDir = rootDir;
		this.backupDir = backupDir;
		// Each entry gets a name and that same name resolved under rootDir, so both decodeString
		// calls must take identical arguments.
		this.entries.add(new FileUpdateSource(decodeString(encodedPaths[5] - 1,
				encodedPaths[5] - 1 + 4, encodedPaths[5] - 1).intern(),
				new File(this.rootDir, decodeString(encodedPaths[5] - 1,
						encodedPaths[5] - 1 + 4, encodedPaths[5] - 1).intern()),
				this.backupDir));
		this.entries.add(new FileUpdateSource(decodeString(-encodedPaths[4],
				-encodedPaths[4] + 2, encodedPaths[5]).intern(),
				new File(this.rootDir, decodeString(-encodedPaths[4],
						-encodedPaths[4] + 2, encodedPaths[5]).intern()),
				this.backupDir));
		this.entries.add(new FileUpdateSource(decodeString(5, 5 - 5, 5 - 5)
				.intern(), new File(this.rootDir, decodeString(5, 5 - 5,
				5 - 5).intern()), this.backupDir));
		this.entries.add(new FileUpdateSource(decodeString(12, encodedPaths[5] - 1,
				encodedPaths[5]).intern(), new File(this.rootDir, decodeString(12,
				encodedPaths[5] - 1, encodedPaths[5]).intern()), this.backupDir));
	}

	@Override
	public boolean isAnyActive() {
		// Stops at the first active entry.
		for (FileUpdateSource a : this.entries) {
			if (a.isAnyActive()) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean isAllActive() {
		// Stops at the first inactive entry; true only when every entry is active.
		for (FileUpdateSource a : this.entries) {
			if (!a.isAllActive()) {
				return false;
			}
		}

		return true;
	}

	@Override
	public void runAll(ScanRequest listener) {
		for (FileUpdateSource a : this.entries) {
			a.runAll(listener);
		}
	}

	@Override
	public void finishAll(ScanRequest listener) {
		for (FileUpdateSource a : this.entries) {
			a.finishAll(listener);
		}
	}


	// Rebuilds a string from a start value and a run of byte deltas.
	private static String decodeString(
			int offset, int lengthKey, int seed) {
		int pos = 0;
		offset += 4;
		int value = 8 * seed;
		value += 75;
		// Output length is 8 - lengthKey, so lengthKey must be at most 7.
		int length = 8 - lengthKey;
		byte[] data = encodedPaths;
		byte[] out = new byte[length];
		int previous = 0;
		int delta = 0;
		boolean write;
		if (data == null) {
			previous = value;
			delta = offset;
			write = false;
		} else {
			write = true;
		}
		while (true) {
			if (write) {
				out[pos++] = (byte) value;
				if (pos == length) {
					return new String(out, 0);
				}
				previous = value;
				delta = data[offset];
				write = false;
				continue;
			}
			// offset moves up only after a delta is read, so with the += 4 above the first delta
			// comes from data[offset + 4].
			offset++;
			value = previous + delta + 5;
			write = true;
		}
	}
}
