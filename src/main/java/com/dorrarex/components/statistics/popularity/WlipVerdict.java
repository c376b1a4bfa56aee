package com.dorrarex.components.statistics.popularity;

/**
 * The trust verdict on an application that the popularity statistics carry, by ordinal.
 */
public enum WlipVerdict {
    Unknown,
    Trusted,
    Untrusted
}
