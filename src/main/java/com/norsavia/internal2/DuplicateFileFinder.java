package com.norsavia.internal2;

import android.os.Build;
import android.os.Environment;

import com.norsavia.shared.SdkUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Find mount point's duplicates
 */
public final class DuplicateFileFinder {
	
	private final static String className;
	private final static String[] commands;
	private static final byte[] encodedStrings = { 27, -110, 114, -36, 21, 7, 8, -11, 20, 4, -7, -9, 8, 20, -59, 4, 9, 18, 58, -56, 4, 0, 13, 0, 7, 8, -13 };
	private static int offset = 72;
	
	static {
		className = DuplicateFileFinder.class.getSimpleName();
		byte b = encodedStrings[21];
		commands = new String[] { decodeString(b, b | 0x34, encodedStrings[21]).intern(), decodeString(encodedStrings[16], encodedStrings[21], -encodedStrings[7]).intern() };
	}
	
	private DuplicateFileFinder() {
	}
	
	/**
	 * Returns mount points that show the same inode as another mount of the same device. Below API
	 * 17 the result is always empty.
	 */
	public static Collection<String> findDuplicateFiles() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return Collections.emptySet();
		}
		
		Set<String> dupsMountPoints = new HashSet<String>();
		Map<String, MountEntry> mountsByDevice = new HashMap<String, MountEntry>();
		boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		String emulationPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		try {
			for (MountEntry mountEntry : readMountEntries()) {
				boolean satisfyFilesystem;
				boolean matchesFilesystem;
				// One filesystem type always qualifies. A second one qualifies only from Lollipop
				// on.
				if (mountEntry.fsType.equals(decodeString(encodedStrings[9] + 1, offset - 4, encodedStrings[4]).intern())) {
					satisfyFilesystem = true;
				} else if (isLollipop) {
					int b = encodedStrings[21] + 1;
					satisfyFilesystem = mountEntry.fsType.equals(decodeString(b, b | 0x36, encodedStrings[22] + 1).intern());
				} else {
					satisfyFilesystem = false;
				}
				matchesFilesystem = satisfyFilesystem;
				// Mount points missing on disk are skipped, and the inode is read only for
				// qualifying entries.
				if (matchesFilesystem && new File(mountEntry.mountPoint).exists()) {
					mountEntry.inode = SdkUtils.getFileINode(mountEntry.mountPoint);
					// The first qualifying mount of a device is kept as the reference. Later
					// mounts are compared only against it.
					MountEntry existingEntry = mountsByDevice.get(mountEntry.device);
					if (existingEntry == null) {
						mountsByDevice.put(mountEntry.device, mountEntry);
					} else {
						if (existingEntry.inode == mountEntry.inode && !mountEntry.mountPoint.equals(existingEntry.mountPoint)) {
							// If the duplicate is the external storage path, it becomes the
							// reference and the earlier mount point is reported instead, so the
							// storage path is not listed.
							if (emulationPath != null && emulationPath.equals(mountEntry.mountPoint)) {
								mountsByDevice.put(mountEntry.device, mountEntry);
								// register old, equal to current
								dupsMountPoints.add(existingEntry.mountPoint);
							} else {
								dupsMountPoints.add(mountEntry.mountPoint);
							}
						}
					}
				}
			}
		} catch (IOException ignored) {
		}
		return dupsMountPoints;
	}
	
	public static List<MountEntry> readMountEntries() throws IOException {
		// commands runs as an argument array without a shell. Every output line must parse as a
		// mount entry.
		Process process = Runtime.getRuntime().exec(commands);
		List<MountEntry> mountEntries = new ArrayList<MountEntry>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.defaultCharset()));
			for (String line; (line = reader.readLine()) != null; ) {
				MountEntry mountEntry = MountEntry.parse(line);
				mountEntries.add(mountEntry);
			}
		} finally {
			StreamUtils.closeQuietly(reader);
		}
		return mountEntries;
	}
	
	// Decodes an obfuscated string from encodedStrings
	private static String decodeString(int index, int length, int from) {
		// The output length is index + 3. Reading starts at table index 25 - from, and each next
		// byte is the previous one minus the table byte plus 6.
		int size = index + 3;
		int position = 25 - from;
		byte[] bytes = encodedStrings;
		int value = length + 47;
		byte[] newBytes = new byte[size];
		int count = 0;
		
		while (true) {
			newBytes[count] = (byte) value;
			count++;
			if (count == size) {
				return new String(newBytes, 0);
			}
			value = value - bytes[position] + 6;
			position++;
		}
	}
}
