/*
 * Keeps a set of strings persisted one per line in a file under an app-private directory, where
 * both the directory and file names are built at runtime by decodeName from nameTable. Public add
 * and remove calls each load the whole set, change it, then rewrite the file through saveEntries.
 * updateHeurTargeted reads the same set, checks whether either of two decoded names is present,
 * and passes that flag with a ServiceLocator handle to the native setHeurTargeted.
 */
package com.norsavia.updater;

import android.content.Context;

import com.norsavia.internal2.StreamUtils;
import com.norsavia.internal2.SdkCore;
import com.evvania.ksn.locator.ServiceLocator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

/**
 * A utility for TargetInfo list manage.
 */
public final class TargetInfoHelper {

	private final static String tag = TargetInfoHelper.class.getSimpleName();

	/**
	 * decodeName reads these entries as per-character deltas, so editing any entry changes every
	 * derived name, including the storage directory and file.
	 */
	private final static byte[] nameTable = { 83, -10, 51, -118, -19, 17,
			-11, -2, 15, -15, -1, -5, 4, 12, -2, 3, -1, -1, -9, 9, 6, -1, 2, 6,
			-11, -6, -5, -19, 17, -11, -2, 15, -15, -1, -5, 4, 12, -2, 3, -1,
			-1, -9, 9, 6, -1, -69, 70, 4, -4 };

	/**
	 * Not final, yet it feeds the storage location: 29 & 112 gives 16 and 29 & 118 gives 20, used
	 * as name lengths in getEntriesFile.
	 */
	private static int storageSeed = 29;

	public static void removeEntries(String[] list) {
		Set<String> entries = loadEntries();
		for (String entry : list) {
			entries.remove(entry);
		}
		saveEntries(entries);
	}

	/**
	 * The file is rewritten only for a new entry, so a duplicate add leaves it untouched.
	 */
	public static void addEntry(String entry) {
		Set<String> entries = loadEntries();
		if (!entries.contains(entry)) {
			entries.add(entry);
			saveEntries(entries);
		}
	}

	/**
	 * A missing file yields an empty set; on a read error the stack trace is printed and the lines
	 * read so far are returned.
	 */
	private static Set<String> loadEntries() {
		Set<String> entries = new HashSet<String>();
		File entriesFile = getEntriesFile();
		if (entriesFile.exists()) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(
						new FileInputStream(entriesFile), Charset
								.defaultCharset()));
				String line = null;
				while ((line = reader.readLine()) != null) {
					entries.add(line);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return entries;
	}

	/**
	 * Truncates and rewrites the whole file; HashSet iteration order means line order is not
	 * preserved.
	 */
	private static void saveEntries(Set<String> entries) {

		File enumDrmFile = getEntriesFile();
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(enumDrmFile), Charset
							.defaultCharset()));
			for (String entry : entries) {
				writer.write(entry);
				writer.newLine();
			}
		} catch (IOException e) {
		} finally {
			StreamUtils.closeQuietly(writer);
		}
	}

	public static void updateHeurTargeted() {
		Set<String> draftlist = loadEntries();
		final String s = decodeName(-nameTable[10], -nameTable[10] - 1,
				-nameTable[11]).intern();
		boolean containsPublic = draftlist.contains(s);
		final int b = (nameTable[10] + 1);
		final String s2 = decodeName(b, b | 8, nameTable[22])
				.intern();
		boolean containsNoPublic = draftlist.contains(s2);
		boolean exist = containsPublic || containsNoPublic;
		setHeurTargeted(exist, ServiceLocator.getInstance().getHandle());
	}

	private static File getEntriesFile() {
		final Context appContext = SdkCore.getInstance().getContext();
		final String s = decodeName((storageSeed & 112), 41, 23).intern();
		final File storageDir = appContext.getDir(s, Context.MODE_PRIVATE);
		final String s1 = decodeName((storageSeed & 118), 41,
				(nameTable[10] + 1)).intern();
		File targetSDK = new File(storageDir, s1);
		return targetSDK;
	}

	private static native void setHeurTargeted(boolean set, int handle);

	private TargetInfoHelper() {
	}

	// Each next character is the previous one plus the next table entry.
	private static String decodeName(int length, int value, int offset) {
		int keyIndex = 27 - offset;
		value += 75;
		final byte[] key = nameTable;
		int pos = -1;
		// The result holds length + 3 characters, for example 19 when length is 16; the decrement
		// turns length into the last index, which ends the loop.
		length += 3;
		final byte[] name = new byte[length];
		length--;
		int base = 0;
		int delta = 0;
		boolean emit;
		if (key == null) {
			base = length;
			delta = value;
			emit = false;
		} else {
			emit = true;
		}
		while (true) {
			if (emit) {
				pos++;
				name[pos] = (byte) value;
				if (pos == length) {
					// With high byte 0, this constructor maps each byte to one char whose upper
					// eight bits are zero.
					return new String(name, 0);
				}
				base = value;
				delta = key[keyIndex];
				emit = false;
				continue;
			}
			value = base + delta;
			keyIndex++;
			emit = true;
		}
	}

};
