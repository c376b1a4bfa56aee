package com.dorrarex.components.certificatechecker;

/**
 * The verdict of a certificate check; its order is the one that the native side uses.
 */
public enum Verdict {
    Unknown,
    Untrusted,
    Trusted
}
