package com.norsavia.antivirus;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Scan mode flags are single bits combined with OR. For example, SCAN_MODE_ARCHIVED |
 * SCAN_MODE_DETECT_SUSPICIOUS = 0x1002.
 */
@PublicAPI
public final class ScannerConstants {

    private ScannerConstants() {
        throw new AssertionError();
    }

    /**
     * Flag for scan modes. Scan archived objects.
     * */
    public static final int SCAN_MODE_ARCHIVED = 0x2;

    /**
     * Flag for scan modes. Scan only executable objects.
     */
    public static final int SCAN_MODE_ONLYEXECUTABLE = 0x80;

    /**
     * Flag for scan modes. Scan only executable objects in archives.
     */
    public static final int SCAN_MODE_ARCHIVED_ONLYEXECUTABLE = 0x100;

    /**
     * Flag for scan modes. Allow detect UDS in results.
     */
    public static final int SCAN_MODE_ALLOW_UDS = 0x200;

    /**
     * Flag for scan modes. Detect only UDS in results.
     */
    public static final int SCAN_MODE_ONLY_UDS = 0x400;

    /**
     * Flag for scan modes. Skip detect of Riskware and Adware.
     */
    public static final int SCAN_MODE_SKIP_RISKWARE_ADWARE = 0x800;

    /**
     * Flag for scan modes. Detect suspicious objects.
     */
    public static final int SCAN_MODE_DETECT_SUSPICIOUS = 0x1000;

    /**
     * Flag for scan modes. Signature engine enabled.
     */
    @Deprecated
    public static final int SCAN_MODE_SIGNATURE_ENGINE_ENABLED = 0x2000;

    /**
     * Flag for scan modes. Deep scan enabled.
     */
    public static final int SCAN_MODE_DEEP_SCAN_ENABLED = 0x4000;

    /**
     * Flag for clean modes. Do not clean.
     */
    public static final int CLEAN_MODE_DONOTCLEAN = 0x2;

    /**
     * Flag for clean modes. Clean infected.
     */
    public static final int CLEAN_MODE_CLEAN = 0x5;

    /**
     * The event codes are not contiguous. They share the numbers 0–2 with the SCAN_RESULT_* and
     * EVENT_RESULT_* constants, so the context tells them apart.
     */
    public static final int EVENT_OBJECT_RESULT = 0;
    public static final int EVENT_DETECT = 1;
    public static final int EVENT_RESULT = 2;
    public static final int EVENT_CLEANFAILED = 3;
    public static final int EVENT_BEGIN = 5;
    public static final int EVENT_INPROGRESS = 9;
    public static final int EVENT_CLEANED = 10;

    /** The object is clean		*/
    public static final int SCAN_RESULT_CLEAN = 0;

    /** The object is infected */
    public static final int SCAN_RESULT_INFECTED = 1;

    /** The object wasn't scanned */
    public static final int SCAN_RESULT_NONSCANNED = 2;

    /** A failure occurred during scanning */
    public static final int SCAN_RESULT_FAILURE = 3;

    /** Scanning of the object was skipped	*/
    public static final int SCAN_RESULT_SKIPPED = 4;

    /** The object is infected and has been disinfected */
    public static final int SCAN_RESULT_DISINFECTED = 5;

    /** Scanning of the object was canceled	*/
    public static final int SCAN_RESULT_CANCELED = 6;

    /** Invalid data is scanned */
    public static final int SCAN_RESULT_INVALID_DATA = 7;

    /** File access denied during scan */
    public static final int SCAN_RESULT_ACCESSDENIED = 8;

    /** Cannot write file to temp folder */
    public static final int SCAN_RESULT_CANT_WRITE_TMP_FILE = 9;

    /** continue scanning	*/
    public static final int EVENT_RESULT_OK = 0;
    /** cancel object scanning process	*/
    public static final int EVENT_RESULT_CANCEL_OBJECT = 1;
    /** cancel scanning process */
    public static final int EVENT_RESULT_CANCEL_ALL = 2;
}
