/*
 * Loads native libraries by full path from one fixed directory. It appends a separator when needed
 * and maps each short name to the platform's file name.
 */
package com.norsavia.internal2;

import java.io.File;

public class NativeLibraryLoader implements LibraryLoader {

	private final String libraryDir;

	public NativeLibraryLoader(String libraryDir) {
		if (!libraryDir.endsWith(File.separator)) {
			libraryDir += File.separator;
		}
		this.libraryDir = libraryDir;
	}

	@Override
	public void loadLibrary(String shortLibName) {
		System.load(libraryDir + System.mapLibraryName(shortLibName));
	}

	@Override
	public String getLibraryPath() {
		return libraryDir;
	}
}
