package com.norsavia.internal2;

/**
 * Marker argument of CertValidityTrustManager's public constructor; callers pass null.
 */
public final class TrustManagerToken {
    private TrustManagerToken() {
    }
}
