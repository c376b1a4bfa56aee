package com.dorrarex.components.statistics.popularity;

/**
 * How the trust verdict on an application was reached; the statistics carry it by ordinal.
 */
public enum WlipTrustScenario {
    Undefined,
    CloudTrustedOrUntrusted,
    AntivirusUnknownOrUntrusted,
    LocalTrustedInherited,
    CertificateTrustedOrUnknown
}
