package com.dorrarex.components.wifireputation;

/**
 * The cloud's verdict on a Wi-Fi access point; the native lookup answers its ordinal.
 */
public enum Verdict {
    NotFound,
    Protected
}
