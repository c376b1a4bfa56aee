package com.norsavia.internal2;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {
	
	private static int key = 93;
	
	/**
	 * Rebuilds the archive from all existing entries plus the new one, then replaces the original.
	 * Reusing an existing name makes ZipOutputStream throw ZipException. entryInputStream is
	 * always closed here.
	 */
	public static void addEntryToZip(File inputZipFile,
	                                 InputStream entryInputStream,
	                                 String entryName)
			throws IOException {
		
		// The temporary file sits beside the archive so renameTo stays on one filesystem, since a
		// rename across filesystems fails.
		File outputFile = File.createTempFile(decodeString(key & 0x1f6, encodedBytes[11], -encodedBytes[48]),
		                                      null,
		                                      inputZipFile.getParentFile()
		);
		ZipInputStream zipInputStream = null;
		ZipOutputStream zipOutputStream = null;
		try {
			zipInputStream = new ZipInputStream(new FileInputStream(inputZipFile));
			zipOutputStream = new ZipOutputStream(new FileOutputStream(outputFile));
			
			for (ZipEntry ze = zipInputStream.getNextEntry(); ze != null; ze = zipInputStream.getNextEntry()) {
				// Passing the original ZipEntry keeps its name and metadata.
				zipOutputStream.putNextEntry(ze);
				StreamUtils.copy(zipInputStream, zipOutputStream);
				zipInputStream.closeEntry();
				zipOutputStream.closeEntry();
			}
			
			zipOutputStream.putNextEntry(new ZipEntry(entryName));
			StreamUtils.copy(entryInputStream, zipOutputStream);
			zipOutputStream.closeEntry();
		} finally {
			StreamUtils.closeQuietly((Closeable) zipInputStream);
			StreamUtils.closeQuietly(zipOutputStream);
			StreamUtils.closeQuietly((Closeable) entryInputStream);
		}
		
		// If the rename fails, the IOException names both files and the rebuilt archive stays at
		// the temporary path.
		if (!outputFile.renameTo(inputZipFile))
			throw new IOException(decodeString(38, -encodedBytes[7], (-encodedBytes[7]) - 1) + outputFile.getAbsolutePath() + decodeString(encodedBytes[51], encodedBytes[51] | 0x1a, -encodedBytes[48]) + inputZipFile.getName());
	}
	
	/**
	 * Directory entries are skipped, and folders are created from each file's parent path. The
	 * caller's stream is closed when done.
	 */
	public static void unzip(InputStream zipInputStream, File destDir)
			throws IOException {
		ZipEntry ze;
		ZipInputStream zis = new ZipInputStream(zipInputStream);
		
		try {
			while ((ze = zis.getNextEntry()) != null) {
				// Canonical paths resolve ".." and links before the check below. The separator
				// suffix keeps a sibling such as "dest2" from passing as inside "dest".
				File file = new File(destDir, ze.getName());
				if (!ze.isDirectory()) {
					// Reject entries that would be written outside of the destination directory
					if (!file.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
						throw new IOException("Zip entry is outside of the target directory: " + ze.getName());
					}
					File dir = file.getParentFile();
					if (!(dir.exists() && dir.isDirectory())) {
						if (!file.getParentFile().mkdirs()) {
							throw new IOException(decodeString(38, encodedBytes[19], encodedBytes[19] | 0x10) + file.getAbsolutePath());
						}
					}
					// An existing file with the same name is overwritten.
					FileOutputStream fos = new FileOutputStream(file);
					try {
						StreamUtils.copy(zis, fos);
					} finally {
						StreamUtils.closeQuietly(fos);
					}
				}
				zis.closeEntry();
			}
		} finally {
			StreamUtils.closeQuietly((Closeable) zis);
		}
	}
	
	private static final byte[] encodedBytes = { 51, -41, -54, -97, 13, -10, -5, -29, -10, -5, 5, -1, 66, -86, 3, 77, -69, -17, 11, 2, -21, 13, 67, -72, -11, 1, 6, -3, -15, 54, 24, -86, 3, 77, -29, -10, -5, 5, -1, 66, -86, 3, 77, -79, -4, -9, 15, 67, -39, -11, 11, 0, -19, 3, -5,
		-9, 87, -69, 0, -15, 69, -79, 82, -68, -5, 67, -80, -9, 7, -2, 74, -67, -15, 8, 66, -69, 0, -15, 69, -79, 82, -68, -5, 67, -67, 63, -72, -5, -5, 5 };
	
	/**
	 * Files are stored under paths relative to inputDirectory, and empty subdirectories produce no
	 * entries. On failure the partly written zipFile remains.
	 */
	public static void zipDirectory(File inputDirectory, File zipFile)
			throws IOException {
		ZipOutputStream zos = null;
		if (inputDirectory != null && inputDirectory.isDirectory()) {
			try {
				zos = new ZipOutputStream(new FileOutputStream(zipFile));
				byte d = encodedBytes[46];
				addDirectoryToZip(inputDirectory.getAbsolutePath() + decodeString(d, encodedBytes[11], encodedBytes[11] & 0x2a), inputDirectory, zos);
			} finally {
				StreamUtils.closeQuietly(zos);
			}
		} else {
			throw new IllegalArgumentException(decodeString(36, 43, encodedBytes[51]));
		}
	}
	
	private static void addDirectoryToZip(String rootDirPath, File directory, ZipOutputStream zos) throws IOException {
		for (File file : directory.listFiles()) {
			if (file.isDirectory()) {
				addDirectoryToZip(rootDirPath, file, zos);
			} else {
				// The entry name is the absolute path with the rootDirPath text removed.
				addFileToZip(zos, file, file.getAbsolutePath().replace(rootDirPath, ""));
			}
		}
	}
	
	private static void addFileToZip(ZipOutputStream zos, File inputFile, String entryName) throws IOException {
		zos.putNextEntry(new ZipEntry(entryName));
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(inputFile);
			StreamUtils.copy(fis, zos);
		} finally {
			StreamUtils.closeQuietly((Closeable) fis);
			// The entry is closed even if the copy throws.
			zos.closeEntry();
		}
	}
	
	// Decodes an obfuscated string from encodedBytes
	private static String decodeString(int index, int length, int from) {
		byte[] bytes = encodedBytes;
		// position advances before each read, so the first table byte used is at length + 5. The
		// output length is 43 - from.
		int position = length + 4;
		int value = index + 32;
		int count = 0;
		int size = 43 - from;
		byte[] newBytes = new byte[size];
		int last = size - 1;
		
		while (true) {
			position++;
			newBytes[count] = (byte) value;
			if (count == last) {
				return new String(newBytes, 0).intern();
			}
			count++;
			value = value - bytes[position] - 2;
		}
	}
}
