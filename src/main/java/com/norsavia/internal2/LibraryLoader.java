/*
 * Abstracts how a native library is loaded by name and where it is found.
 */
package com.norsavia.internal2;

public interface LibraryLoader {
    void loadLibrary(String name);
    String getLibraryPath();
}
