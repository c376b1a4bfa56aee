package com.norsavia.internal2;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Caches CRC32 checksums of files in a directory so that they can be verified later.
 */
public final class FileCrcCache {

	private static final String logTag;

    private static final byte[] encodedData = {55, 29, 116, 114, 18, -12, -32, 70, 8, 0, 1, 11, -72, 73, -2, 11, 6, -4, 2,
            -39, -23, 73, 6, 6, -4, -66, 81, 4, 8, -81, 72, 22, -12, 13, 4, -55, -23, 18, -12, -32, 70, 8, 0, 1, 11,
            -72, 73, -2, 11, 6, -4, 2, -65, 73, 12, 6, -53, -23, 2, 21, -11, 17, -17, 13, 8, -7, 4, 22, -22, 10, 6, 6,
            -4, -52, 57, 0, 22};
    private static  int unusedLimit = 23;

    static {
        logTag = FileCrcCache.class.getSimpleName();
    }

	/**
	 * Directory where the files to be verified are expected to be.
	 */
	private final File baseDir;
	/**
	 * File where the checksums are saved.
	 */
	private final File cacheFile;
	/**
	 * Map of file names and checksums. The file names are relative to the base
	 * directory.
	 */
	private HashMap<String, Long> checksums;
	/**
	 * Indicates that something was changed, but updated was not saved.
	 */
	private boolean dirty;

	/**
	 * Load the cache of file checksum for a directory. Creates a new empty cache
	 * if there is no one on disk.
	 * 
	 * @param directoryPath Path to the directory whose files will be verified.
	 */
	public FileCrcCache(String directoryPath) {
		baseDir = new File(directoryPath);
		// The cache file name is built at run time from the table, so changing encodedData or
		// these seeds moves the cache file and orphans checksums saved earlier.
		cacheFile = new File(baseDir, decodeString(encodedData[9], -encodedData[65], encodedData[4]).intern());
		checksums = readChecksums(cacheFile);
		// Null covers a missing or unreadable store and a stored object that is not a HashMap, so
		// the cache starts empty.
		if (checksums == null) {
			checksums = new HashMap<String, Long>();
		}
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, Long> readChecksums(File file) {
		HashMap<String, Long> result = null;
		try {
			result = (HashMap<String, Long>) ObjectFileStore.load(file);
		} catch (ClassCastException e) {
			// Return null if load returned unexpected object.
		}

		/*
		 * Get filenames without directory if it was saved with the directory.
		 */
		if (result != null && !result.isEmpty()) {
			// Only the first key is checked, so all keys are taken to share one form. When paths
			// collapse to names, two paths with the same name keep only one checksum.
			String firstKey = result.keySet().iterator().next();
			if (firstKey.contains(File.separator)) {
				HashMap<String, Long> renamed = new HashMap<String, Long>();
				for (Map.Entry<String, Long> item : result.entrySet()) {
					String fileName = new File(item.getKey()).getName();
					renamed.put(fileName, item.getValue());
				}
				result = renamed;
			}
		}

		return result;
	}

	/**
	 * Writes any new values to disk.
	 */
	public void save() {
		// The dirty flag is cleared only when the store reports success, so a failed write is
		// tried again by finalize.
		if (ObjectFileStore.save(cacheFile, checksums)) {
			dirty = false;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// This runs only if the collector finalizes the object, which Java does not guarantee,
			// so save() is the dependable way to persist.
			if (dirty) {
				save();
			}
		} finally {
			super.finalize();
		}
	}

	/**
	 * Stores the file's CRC32 checksum for future verification.
	 * @param file File to checksum.
	 * @throws IOException If there is an error reading the file.
	 */
	public void recordFile(File file) throws IOException {
		long crc32 = computeCrc(file);
		// The key is the bare name. verify() later looks it up under baseDir, whatever directory
		// the file came from.
		checksums.put(file.getName(), crc32);

		// Mark as dirty and let save() do the work later.
		dirty = true;
	}

	/**
	 * @param fileName File name to check, without the parent directory.
	 * @return True if the file exists and a checksum has been recorded for it.
	 */
	public boolean containsFile(String fileName) {
		File file = new File(baseDir, fileName);
		if (file.exists()) {
			// Only the last path component is used as the key, matching how recordFile stores
			// names.
			return checksums.containsKey(file.getName());
		} else {
			return false;
		}
	}

	/**
	 * Verifies that each recorded file still exists and that its current
	 * checksum matches the previously recorded value.
	 * 
	 * @return True if all files exist and match their saved checksum.
	 * @throws IOException If there is an error reading a file.
	 */
	public boolean verify() throws IOException {
		// This stops at the first missing or changed file, in HashMap order. An empty cache
		// returns true.
		for (String fileItem : checksums.keySet()) {
			File file = new File(baseDir, fileItem);
			if (!file.exists()) {
            Log.e(logTag, decodeString(encodedData[10], encodedData[9], encodedData[9]).intern() + file.getName());
				return false;
			}
			if (!checksumMatches(file)) {
            Log.e(logTag, decodeString(encodedData[10], encodedData[16], encodedData[11]).intern() + file.getName());
				return false;
			}
		}

		return true;
	}

	/**
	 * Calculates the CRC32 of a file and compares it with a saved value.
	 * 
	 * @param file File to calculate and check.
	 * @return True if the saved value matches the calculated one.
	 * @throws IOException If there is an error reading the file.
	 */
	private boolean checksumMatches(File file) throws IOException {
		Long savedCrc = checksums.get(file.getName());
		if (savedCrc == null) {
			return false;
		}
		long currentCrc = computeCrc(file);
		// savedCrc is unboxed here, so the checksums compare by value, not by reference.
		return savedCrc == currentCrc;
	}

	/**
	 * Calculates the CRC32 checksum for a file.
	 * 
	 * @param file File to calculate.
	 * @return The file's checksum.
	 * @throws IOException If there is an error reading the file.
	 */
	private long computeCrc(File file) throws IOException {
		CRC32 crc = new CRC32();

		byte[] buff = new byte[8192];
		BufferedInputStream input = null;

		try {
			input = new BufferedInputStream(new FileInputStream(file));
			int size;
			while ((size = input.read(buff)) != -1) {
				// Only the bytes actually read are fed in, so a short final read is not padded.
				crc.update(buff, 0, size);
			}
		} finally {
			StreamUtils.closeQuietly(input);
		}

		// CRC32 values range from 0 to 2^32-1 and are held in a long without a sign.
		return crc.getValue();
	}

    /**
     * Builds a byte string by a running sum. The first byte comes from valueSeed, and each later
     * byte is the previous one plus the next table entry minus 3. The table must hold enough
     * entries past the start index, or indexing throws.
     */
    private static String decodeString(int valueSeed, int lengthSeed, int offsetSeed) {
        int value = 98 - 31 * valueSeed;
        int length = 34 - 2 * lengthSeed;
        int outIndex = 0;
        byte[] data = encodedData;
        int dataIndex = 3 * offsetSeed;
        dataIndex += 4;
        byte[] result = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (data == null) {
            previous = value;
            delta = dataIndex;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                result[outIndex] = (byte) value;
                if (outIndex == length) {
                    // The hibyte constructor maps each byte b to the char b & 0xff.
                    return new String(result, 0);
                }
                previous = value;
                delta = data[dataIndex];
                outIndex++;
                emit = false;
                continue;
            }
            dataIndex++;
            value = previous + delta - 3;
            emit = true;
        }
    }
}
