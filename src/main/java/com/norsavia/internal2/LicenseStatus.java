package com.norsavia.internal2;

/**
 * Exposes a license as ScanInfo: getName returns the license id and getSize returns the issue
 * time.
 */
public class LicenseStatus implements ScanInfo {

    private String licenseId;
    private int errorCode;
    private int version;
    private long expiryTime;
    private String nonce;
    private long issuedAt;

    /**
     * A null license leaves every field at its default: null strings and zero numbers.
     */
    public LicenseStatus(ConfigLoader license) {
        if (license == null) {
            return;
        }
        licenseId = license.getHeader().licenseKey;
        errorCode = license.count;
        version = license.getBody().details.licenseType;
        expiryTime = license.getHeader().expirationDate;
        ScheduleSettings settings = license.getBody().details.timeSettings;
        if (settings != null) {
            nonce = settings.serverName;
        }
        issuedAt = license.getBody().expiryDate;
    }

    /**
     * Error-only status: empty id, zero times, nonce left null.
     */
    public LicenseStatus(int errorCode) {
        licenseId = "";
        this.errorCode = errorCode;
        version = 0;
        expiryTime = 0;
    }


    @Override
    public String getName() {
        return licenseId;
    }

    @Override
    public long getSize() {
        return issuedAt;
    }
}
