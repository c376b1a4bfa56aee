package com.norsavia.internal2;

import com.norsavia.sdkstatus.ComponentStatus;
import com.norsavia.updater.UpdaterImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Counts update attempts across runs through a marker file under baseDir and a counter in
 * settings; a count of -1 marks updates as stopped.
 */
final class UpdateAttemptTracker {

	private static final String TAG = UpdateAttemptTracker.class.getSimpleName();


	private final File markerFile;
	private final File baseDir;
	private final SettingsAccessor settings;
	private final LocalStatusStore reporter;


	private static final byte[] encodedData = { (byte) 114, (byte) -104,
			(byte) 119, (byte) 7, (byte) 19, (byte) -14, (byte) 11,
			(byte) -13, (byte) 11, (byte) -1, (byte) 3, (byte) 2,
			(byte) -1, (byte) 18, (byte) -14, (byte) 14, (byte) -20,
			(byte) 4, (byte) 15, (byte) -17, (byte) 18, (byte) -11,
			(byte) -58, (byte) 59, (byte) 5, (byte) -8, (byte) 9, };
	private static int encodedOffset = 196;


	UpdateAttemptTracker(File baseDir, SettingsAccessor settings,
						 LocalStatusStore reporter) {
		this.settings = settings;
		this.reporter = reporter;
		this.baseDir = baseDir;

		this.markerFile = new File(new File(baseDir, decodeString(
				-(encodedData[9]), (-(encodedData[9]) - 1),
				(-(encodedData[9]) - 1)).intern()), decodeString(
				(1 + encodedData[9]), -(encodedData[9]),
				(-(encodedData[9]) - 1)).intern());
	}

	/**
	 * Three or more attempts stop updates, store -1 and report corrupted bases. A count already at
	 * -1 reports corrupted bases again but returns false.
	 */
	boolean shouldStopUpdates() {
		int count = resolveCounter();
		boolean shouldStop = false;

		if (count >= 3) {
			shouldStop = true;
			count = -1;
		}

		// Settings are written through setCountF and reset only when the result differs from
		// getCountE.
		if (count != this.settings.getCountE()) {
			this.settings.setCountF(count);
			this.settings.reset();
		}

		if (count == -1) {
			this.reporter.setAvEngineStatus(ComponentStatus.AvBasesCorrupted);
		}

		return shouldStop;
	}

	/**
	 * Without a marker file the stored count stands. With one, a value of 1 jumps to the limit of
	 * 3 and calls UpdaterImpl.restoreMarker, and any other value adds one attempt. A stored -1
	 * never changes, though the marker is still read and deleted.
	 */
	private int resolveCounter() {
		int count = this.settings.getCountE();
		if (!this.markerFile.exists()) {
			return count;
		}
		int fileValue = readCounterFile();
		if (count != -1) {
			if (fileValue == 1) {
				count = 3;
				UpdaterImpl.restoreMarker(this.baseDir);
			} else {
				count += 1;
			}
		}
		return count;
	}

	/**
	 * Gives 0 for an empty, unreadable or non-integer file. The marker is deleted afterwards in
	 * every case, so each marker is counted once.
	 */
	private int readCounterFile() {
		BufferedReader reader = null;
		int value = 0;
		try {
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(this.markerFile), Charset.defaultCharset()));

			String line = reader.readLine();
			if (line != null) {
				value = Integer.parseInt(line);
			}
		} catch (IOException e) {
		} catch (NumberFormatException nfe) {
		} finally {
			StreamUtils.closeQuietly(reader);
		}
		this.markerFile.delete();
		return value;
	}

	/**
	 * Does nothing when the count is already 0; otherwise clears it and reports the engine OK.
	 */
	void markSucceeded() {
		if (this.settings.getCountE() != 0) {
			this.settings.setCountF(0);
			this.settings.reset();
			this.reporter.setAvEngineStatus(ComponentStatus.OK);
		}
	}

	// Rebuilds a string from a start value and a run of byte deltas.
	private static String decodeString(
			int lengthKey, int offsetKey, int seed) {
		byte[] data = encodedData;
		// offset starts at 8 * offsetKey + 4 and moves one place per byte after the first.
		int offset = 8 * offsetKey;
		offset += 4;
		// Length is 16 - 7 * lengthKey: 0 gives 16, 2 gives 2, and 3 or more gives a negative
		// size.
		int last = 16 - 7 * lengthKey;
		int value = 2 * seed;
		value += 98;
		int pos = 0;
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
				out[pos] = (byte) value;
				if (pos++ == last) {
					return new String(out, 0);
				}
				previous = value;
				delta = data[offset];
				write = false;
				continue;
			}
			value = previous + delta;
			offset++;
			write = true;
		}
	}
}
