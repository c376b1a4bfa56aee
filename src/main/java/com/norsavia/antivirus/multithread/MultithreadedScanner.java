package com.norsavia.antivirus.multithread;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Supports parallel scanning of folders and applications.
 */
@PublicAPI
public interface MultithreadedScanner {
    /**
     * Allows to change the number of threads used for scanning.
     *
     * @param numberOfThreads number of threads used for scanning
     * @param maxNumberOfThreads maximum number of threads used for scanning
     * @return {@code true} if number of threads will be set, otherwise - {@code false}
     */
    boolean setThreadsCount(int numberOfThreads, int maxNumberOfThreads);

    /**
     * Provides an estimated number of files for scanning in the specified folder
     * @param folder folder path
     * @param extensionsToExclude specified file extensions that should be excluded from the count
     * @return estimated number of files for scanning
     */
    int getFilesCount(String folder, String[] extensionsToExclude);

    /**
     * Scans the specified target.
     *
     * @param target an instance of {@link ScanTarget} class that indicates what files should be scanned
     * @param steps number of steps for the scan progress
     * @param listeners callback listener with methods for interaction with scan events
     */
    void scan(ScanTarget target, int steps, MultithreadedScanEventListener listeners);

    /**
     * Check if scan is in progress.
     */
    boolean isScanInProgress();

    /**
     * Stops scan.
     */
    void stopScan();

    /**
     * Pauses scan.
     */
    void pauseScan();

    /**
     * Resumes scan.
     */
    void resumeScan();

    /**
     * Check if scan is paused.
     */
    boolean isPaused();
}
