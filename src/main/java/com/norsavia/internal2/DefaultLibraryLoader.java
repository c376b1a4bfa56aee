/*
 * Loads native libraries through the standard System.loadLibrary lookup and reports no library
 * path.
 */
package com.norsavia.internal2;

public class DefaultLibraryLoader implements LibraryLoader {

    @Override
    public void loadLibrary(String name) {
        System.loadLibrary(name);
    }

    @Override
    public String getLibraryPath() {
        return null;
    }
}
