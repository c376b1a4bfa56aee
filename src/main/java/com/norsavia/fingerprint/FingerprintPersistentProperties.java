package com.norsavia.fingerprint;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Device properties that are expected to stay the same, with a hash over them.
 *
 * @see SmFingerprint#getPersistentProperties()
 */
@PublicAPI
public final class FingerprintPersistentProperties {
    private final String deviceId;
    private final String uniqueId;
    private final String model;
    private final int screenDensity;
    private final int screenPixelCount;
    private final String fingerprintHash;

    public FingerprintPersistentProperties(String deviceId, String uniqueId, String model, int screenDensity,
            int screenPixelCount, String fingerprintHash) {
        this.deviceId = deviceId;
        this.uniqueId = uniqueId;
        this.model = model;
        this.screenDensity = screenDensity;
        this.screenPixelCount = screenPixelCount;
        this.fingerprintHash = fingerprintHash;
    }

    /** @return Device id (IMEI or MEID). */
    public String getDeviceId() {
        return deviceId;
    }

    /** @return Wi-Fi MAC address. */
    public String getUniqueId() {
        return uniqueId;
    }

    /** @return Device model. */
    public String getModel() {
        return model;
    }

    /** @return Product of the horizontal and vertical dpi. */
    public int getScreenDensity() {
        return screenDensity;
    }

    /** @return Screen width times height in pixels. */
    public int getScreenPixelCount() {
        return screenPixelCount;
    }

    /** @return Base64 digest over the other properties. */
    public String getFingerprintHash() {
        return fingerprintHash;
    }
}
