/*
 * Plain record from Antivirus.getVirusDbInfo holding the database size, a date and time split into
 * year-to-second fields, and record and known-threat counts.
 */
package com.norsavia.antivirus;

import com.dorrarex.components.utils.annotations.PublicAPI;

@PublicAPI
public class VirusDbInfo {

    public long mSize;
    public int mYear;
    public int mMonth;
    public int mDay;
    public int mHour;
    public int mMinute;
    public int mSecond;
    public int mRecords;
    public long mKnownThreatsCount;
}
