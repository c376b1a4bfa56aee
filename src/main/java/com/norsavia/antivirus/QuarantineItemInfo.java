package com.norsavia.antivirus;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Plain holder with public mutable fields, returned in pages by Antivirus.getQuarantineItems.
 */
@PublicAPI
public final class QuarantineItemInfo {

    public String mFileName;

    public String mVirusName;

    public String mQuarantineName;

    /** File catch date as a string */
    public String mCatchDateStr;

    /** File catch date */
    public long mCatchDate;

    /**Full path to quarantined threat without file name. */
    public String mFilePath;
}
