package com.norsavia.fingerprint;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Device properties that may change between calls.
 *
 * @see SmFingerprint#getNotPersistentProperties()
 */
@PublicAPI
public final class FingerprintNotPersistentProperties {
    private final String locale;
    private final int sdkVersion;
    private final String ipAddress;
    private final String simSerial;
    private final String androidId;
    private final CellIdentity cellIdentity;

    public FingerprintNotPersistentProperties(String locale, int sdkVersion, String ipAddress, String simSerial,
            String androidId, CellIdentity cellIdentity) {
        this.locale = locale;
        this.sdkVersion = sdkVersion;
        this.ipAddress = ipAddress;
        this.simSerial = simSerial;
        this.androidId = androidId;
        this.cellIdentity = cellIdentity;
    }

    /** @return Default locale. */
    public String getLocale() {
        return locale;
    }

    /** @return Android SDK version. */
    public int getSdkVersion() {
        return sdkVersion;
    }

    /** @return Wi-Fi IP address, dotted. */
    public String getIpAddress() {
        return ipAddress;
    }

    /** @return SIM serial number. */
    public String getSimSerial() {
        return simSerial;
    }

    /** @return Android id. */
    public String getAndroidId() {
        return androidId;
    }

    /** @return Serving cell. */
    public CellIdentity getCellIdentity() {
        return cellIdentity;
    }
}
