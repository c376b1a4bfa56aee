package com.norsavia.internal2;

/**
 * Told when the licence record changes.
 */
public interface LicenseObserver {
    void onLicenseChanged(ScanControl scanControl);
}
