package com.norsavia.internal2;

/**
 * The minimum functionality for reading activation records.
 */
public interface LicenseInfo {

    /**
     * Return key capabilities.
     */
    ScanControl getScanControl();

    /**
     * Return the license number of the activated key.
     */
    String getLicenseNumber();

    /**
     * Return the license expiration date.
     */
    long getExpireMillis();
}
