package com.norsavia.antivirus;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Monitor flags. These values differ from ScannerConstants for the same meaning: EXECUTABLES_ONLY
 * is 1 here but 0x80 there, so the two sets must not be mixed.
 */
@PublicAPI
public final class MonitorConstants {

    /**
     * Throwing keeps even reflective instantiation from succeeding.
     */
    private MonitorConstants() {
        throw new AssertionError();
    }

    /** Delete object on intrusion detection */
    public static final int DELETE_AND_LOG = 1;

    /** Do not delete object on intrusion detection */
    public static final int LOG_ONLY = 2;

    /** Scan all files */
    public static final int ALL_FILES = 0;

    /** Scan executables only */
    public static final int EXECUTABLES_ONLY = 1;

    /** Scan archived objects */
    public static final int ARCHIVED = 2;

    /** Scan archived objects (executable only) */
    public static final int ARCHIVED_ONLYEXECUTABLE = 4;

    /** Signature engine enabled */
    @Deprecated
    public static final int SIGNATURE_ENGINE_ENABLED = 8;

    /** Allow detect UDS in results */
    public static final int ALLOW_UDS = 16;

    /** Detect only UDS in results */
    public static final int ONLY_UDS = 32;

    /** Skip detect of Riskware and Adware */
    public static final int SKIP_RISKWARE_ADWARE = 64;

    /** Detect suspicious objects */
    public static final int DETECT_SUSPICIOUS = 128;
}
