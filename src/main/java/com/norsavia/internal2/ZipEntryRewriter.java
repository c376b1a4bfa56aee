package com.norsavia.internal2;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class ZipEntryRewriter {
	private static final byte[] encodedData = {(byte) 67, (byte) -120,
			(byte) 61, (byte) 91, (byte) -11, (byte) 20, (byte) -4,
			(byte) -16, (byte) 6, (byte) -62, (byte) 62, (byte) -8,
			(byte) 13,};
	private static int encodedKey = 195;

	/**
	 * Skips to the list entry and reads one path per line from it. If no entry matches, the stream
	 * is already at its end and the list comes back empty. Closing the reader also closes zis.
	 */
	public List<File> readEntryFiles(ZipInputStream zis) throws IOException {
		ZipEntry entry;
		BufferedReader reader = null;

		// advance to the entry holding the list
		while ((entry = zis.getNextEntry()) != null) {
			if (entry.getName().equals(
					decodeString(encodedKey & 5, (encodedKey & 5) - 1,
							(encodedKey & 5) - 1).intern())) {
				break;
			}
		}

		List<File> files = new ArrayList<File>();
		try {
			reader = new BufferedReader(new InputStreamReader(zis, Charset.defaultCharset()));

			String line = null;
			while ((line = reader.readLine()) != null) {
				File file = new File(line);
				// Lines whose file name equals the list entry name are dropped, whatever their
				// directory part.
				if (!file.getName().equals(
						decodeString(encodedKey & 5, (encodedKey & 5) - 1,
								(encodedKey & 5) - 1).intern())) {
					files.add(file);
				}
			}
		} finally {
			DeviceIdUtils.closeQuietly(reader);
		}
		return files;
	}

	/**
	 * Writes every entry name except the list entry itself, each followed by a separator, and adds
	 * the result to zipFile under the list entry name.
	 */
	public void rewriteZip(File zipFile) throws IOException {
		ZipInputStream zis = null;
		ArrayList<String> zipEntryNames = new ArrayList<String>();
		try {
			zis = new ZipInputStream(new FileInputStream(zipFile));

			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				if (!entry.getName().equals(
						decodeString(encodedKey & 5, (encodedKey & 5) - 1,
								(encodedKey & 5) - 1).intern())) {
					zipEntryNames.add(entry.getName());
				}
			}
		} finally {
			DeviceIdUtils.closeQuietly(zis);
		}

		ByteArrayOutputStream baos = null;
		OutputStreamWriter writer = null;
		try {
			baos = new ByteArrayOutputStream();
			writer = new OutputStreamWriter(baos,
					Charset.defaultCharset());
			for (String entryName : zipEntryNames) {
				writer.write(entryName + decodeString(0, 0, 1).intern());
			}
		} finally {
			// Closing the writer flushes its buffered characters into baos; reading baos before
			// that could miss the tail.
			DeviceIdUtils.closeQuietly(writer);
		}

		ByteArrayInputStream bais = new ByteArrayInputStream(
				baos.toByteArray());
		ZipUtils.addEntryToZip(zipFile, bais,
				decodeString(encodedKey & 5, (encodedKey & 5) - 1,
						(encodedKey & 5) - 1).intern());
	}

	// Rebuilds a string from a start value and a run of byte deltas.
	private static String decodeString(
			int lengthKey, int offsetKey, int seed) {
		byte[] data = encodedData;
		// Length is 9 * lengthKey + 1. encodedKey & 5 is 1 (195 = 0b11000011), so the list name
		// takes 10 bytes from offset 3; changing encodedKey changes that name.
		int last = 9 * lengthKey;
		last++;
		int value = 107 - 97 * seed;
		int offset = 3 - 2 * offsetKey;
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
				// offset moves up before each read, so the first delta comes from data[4 - 2 *
				// offsetKey].
				offset++;
				out[pos] = (byte) value;
				if (pos++ == last) {
					return new String(out, 0);
				}
				previous = value;
				delta = data[offset];
				write = false;
				continue;
			}
			value = previous + delta + 1;
			write = true;
		}
	}
}
