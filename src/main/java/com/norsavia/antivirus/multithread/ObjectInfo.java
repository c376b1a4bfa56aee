package com.norsavia.antivirus.multithread;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * General information about the scanned object.
 */
@PublicAPI
public interface ObjectInfo {
    /**
     * Returns file name
     */
    String getObjectName();

    /**
     * Returns the full path to the scanned file
     */
    String getFileFullPath();

    /**
     * Returns the thread id
     */
    int getThreadId();

    /**
     * Returns the package name of the scanned application
     */
    String getPackageName();

    /**
     * Releases the information object.
     */
    void release();
}
