package com.norsavia.antivirus;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Kind of a suspicious (not surely malicious) object.
 */
@PublicAPI
public enum SuspiciousThreatType {
    Suspicious
}
