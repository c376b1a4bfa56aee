/*
 * Scans files, folders, URLs, input streams and installed applications, reporting through
 * ScannerEventListener and, in most overloads, also ScannerSuspiciousEventListener. Every scan
 * takes scanMode flags and an isSync flag. Scans that can clean take a cleanMode, which
 * ScannerConstants defines as CLEAN_MODE_ values. The control methods stop, pause or resume a scan
 * and report whether one is running or paused.
 */
package com.norsavia.antivirus;

import android.content.pm.ApplicationInfo;

import com.dorrarex.components.utils.annotations.PublicAPI;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;

@PublicAPI
public interface Scanner {

    /**
     * Counts files under a directory, limited to the given extensions.
     */
    int getFilesCount(String directoryPath, String[] fileExtensions);
    boolean isDirectory(String path);

    /* Scan file */
    void scanFile(String filePath, int scanMode, int cleanMode, ScannerEventListener scannerEventListener, boolean isSync);
    /**
     * Same as the previous overload, plus a separate listener for suspicious-object events.
     */
    void scanFile(String filePath, int scanMode, int cleanMode, ScannerEventListener scannerEventListener, ScannerSuspiciousEventListener scannerSuspiciousEventListener, boolean isSync);

    /* Scan folder */
    void scanFolder(String folderPath, int scanMode, int cleanMode, ScannerEventListener scannerEventListener,
                    String[] fileExtensions, boolean isSync);
    /**
     * fileExtensions limits which files in the folder are scanned.
     */
    void scanFolder(String folderPath, int scanMode, int cleanMode, ScannerEventListener scannerEventListener,
                    ScannerSuspiciousEventListener scannerSuspiciousEventListener, String[] fileExtensions,
                    boolean isSync);

    /* Scan URL */
    void scanUrl(URL url, int scanMode,
                 ScannerEventListener scannerEventListener, boolean isSync) throws IOException, URISyntaxException;
    /**
     * UrlScanParams adds settings for the URL request. Both URL overloads declare IOException and
     * URISyntaxException.
     */
    void scanUrl(URL url, UrlScanParams params, int scanMode,
                 ScannerEventListener scannerEventListener, boolean isSync) throws IOException, URISyntaxException;

    /* Scan stream */
    void scanMemory(InputStream inputStream, int scanMode,
                    ScannerEventListener scannerEventListener, boolean isSync);
    /**
     * Reads the data from the stream instead of from a path.
     */
    void scanMemory(InputStream inputStream, int scanMode,
                    ScannerEventListener scannerEventListener, ScannerSuspiciousEventListener scannerSuspiciousEventListener,
                    boolean isSync);

    /* Scan application */
    void scanInstalledApplication(ApplicationInfo applicationInfo, int scanMode,
                                  ScannerEventListener scannerEventListener, boolean isSync);
    void scanInstalledApplication(ApplicationInfo applicationInfo, int scanMode,
                                  ScannerEventListener scannerEventListener,
                                  ScannerSuspiciousEventListener scannerSuspiciousEventListener, boolean isSync);
    /**
     * This overload also takes a cleanMode.
     */
    void scanInstalledApplication(ApplicationInfo applicationInfo, int scanMode,
                                  ScannerEventListener scannerEventListener,
                                  ScannerSuspiciousEventListener scannerSuspiciousEventListener, boolean isSync,
                                  int cleanMode);
    /**
     * This overload also takes a checkZipAlign flag.
     */
    void scanInstalledApplication(ApplicationInfo applicationInfo, int scanMode,
                                  ScannerEventListener scannerEventListener,
                                  ScannerSuspiciousEventListener scannerSuspiciousEventListener, boolean isSync,
                                  boolean checkZipAlign);

    /**
     * Works together with stopScan, pauseScan, resumeScan and isPaused to control the running
     * scan.
     */
    boolean isScanInProgress();
    void stopScan();
    void pauseScan();
    void resumeScan();
    boolean isPaused();
}
