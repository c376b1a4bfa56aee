package com.norsavia.internal2;

/**
 * A key licence record: what the validator found for the stored tickets, seen as a LicenseInfo.
 */
public abstract class LicenseRecord implements LicenseInfo {
    protected LicenseValidator validator;

    public abstract String getKey();

    public abstract long getExpiration();

    public abstract ScanControl getValidity();

    public abstract boolean isValid();

    @Override
    public ScanControl getScanControl() {
        return getValidity();
    }

    @Override
    public String getLicenseNumber() {
        return getKey();
    }

    @Override
    public long getExpireMillis() {
        return getExpiration();
    }
}
