package com.norsavia.shared;

/**
 * This is low level class allowing file type recognition
 * implemented in native code.
 */
public final class FileFormatRecognizer {
	
	/**
	 * Checks if the file is a zip archive.
	 * @param filename The file name.
	 * @return true, if is zip.
	 */
	public native static boolean isZip(String filename);

	/**
	 * Checks if the file is a apk archive.
	 * @param filename The file name.
	 * @return true, if is apk.
	 */
	public native static boolean isApk(String filename);
}
