package com.norsavia.license;

/**
 * How the key licence is counted: per device, or per user (the host then sends a client user id).
 */
public enum LicensingScheme {
    PerDevice,
    PerUser
}
