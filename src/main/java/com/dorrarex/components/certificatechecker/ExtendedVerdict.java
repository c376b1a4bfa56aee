package com.dorrarex.components.certificatechecker;

/**
 * The detail of a certificate check's verdict; its order is the one that the native side uses.
 */
public enum ExtendedVerdict {
    None
}
