package com.dorrarex.components.firmware;

/**
 * Stand-in (stubs/) for the maker's firmware cloud check: the cloud's verdict on a firmware build.
 */
public enum Verdict {
    Good,
    Bad,
    Unknown
}
