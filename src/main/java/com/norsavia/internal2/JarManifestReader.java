package com.norsavia.internal2;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public final class JarManifestReader {

	private static final String logTag;

    private static final byte[]encodedData = { 82, -34, -54, 54, -47, 49, -43, -37, -31, 55, -55, -29, -27, -15, -4, -20, -13 };
    private static  int unusedLimit = 27;

    static {
        logTag = JarManifestReader.class.getSimpleName();
    }

	private JarManifestReader() {
	}

	/**
	 * Opens a jar file and reads an attribute from the manifest file.
	 * 
	 * @param jarFile File to open.
	 * @param attributeName Attribute to look for.
	 * @return The value of the named attribute, or null if not found.
	 */
	public static String getManifestAttribute(File jarFile, String attributeName) {
		// A missing file returns null without trying to open it.
		if (!jarFile.exists()) {
			return null;
		}

		JarFile jar = null;
		String value;

		try {
			// The JarFile is closed on every path, including when getManifest throws.
			jar = new JarFile(jarFile);
			Manifest manifest = jar.getManifest();
			if (manifest != null) {
				// Manifest attribute names compare without regard to case.
				value = manifest.getMainAttributes().getValue(attributeName);
			} else {
				value = null;
			}
		} catch (IOException ignore) {
			// A read failure also returns null, so callers cannot tell it apart from an absent
			// attribute.
			value = null;
		} finally {
			closeQuietly(jar);
		}

		return value;
	}

	/**
	 * Opens a jar file and reads an integer attribute from the manifest file.
	 * 
	 * @param jarFile File to open.
	 * @return The parsed value. Returns 0 if the attribute is missing or not a number.
	 */
	public static int getManifestVersion(File jarFile) {
		// The attribute name is decoded at run time with all-zero seeds.
		String text = getManifestAttribute(jarFile, decodeString(0, 0, 0).intern());
		if (text == null) {
			return 0;
		}

		try {
			// Text with spaces, a non-digit, or a value outside int range gives 0, just like a
			// missing attribute.
			int version = Integer.parseInt(text);
			return version;
		} catch (NumberFormatException ignore) {
			return 0;
		}
	}

	/**
	 * Closes a jar file and ignores any exceptions.
	 * 
	 * @param file File to close or null.
	 */
	private static void closeQuietly(JarFile file) {
		if (file != null) {
			try {
				file.close();
			} catch (IOException ignore) {
			}
		}
	}

    /**
     * Each byte after the first is the previous byte minus the table entry minus 14. With all-zero
     * seeds the name is 14 bytes and uses entries 4 through 16, the last in the table.
     */
    private static String decodeString(int valueSeed, int lengthSeed, int offsetSeed) {
        int length = 2 * lengthSeed;
        length += 14;
        int value = 75 - 2 * valueSeed;
        int dataIndex = 3 - 4 * offsetSeed;
        byte[] data = encodedData;
        int outIndex = 0;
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
                dataIndex++;
                result[outIndex] = (byte) value;
                if (outIndex++ == length) {
                    return new String(result, 0);
                }
                previous = value;
                delta = data[dataIndex];
                emit = false;
                continue;
            }
            value = previous + -delta - 14;
            emit = true;
        }
    }
}
