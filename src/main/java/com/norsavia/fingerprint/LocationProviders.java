package com.norsavia.fingerprint;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * The location providers that {@link SmFingerprint#requestLocation} uses: GPS, the network, or
 * both.
 */
@PublicAPI
public enum LocationProviders {
    All(3), Gps(1), Network(2);

    private final int value;

    LocationProviders(int value) {
        this.value = value;
    }

    /**
     * @return Provider bits: 1 for GPS, 2 for the network.
     */
    public int getValue() {
        return value;
    }
}
