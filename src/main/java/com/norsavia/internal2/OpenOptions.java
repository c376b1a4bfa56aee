package com.norsavia.internal2;

/**
 * Where the engine's files are; the path given to DatabaseOpener.openStream.
 */
public interface OpenOptions {

    String getFilesPath();
}
