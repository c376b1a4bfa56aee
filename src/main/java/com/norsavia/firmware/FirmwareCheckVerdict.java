package com.norsavia.firmware;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Verdict of firmware check.
 */
@PublicAPI
public enum FirmwareCheckVerdict {
    Trusted,
    Untrusted,
    Unknown
}
