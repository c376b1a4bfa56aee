package com.norsavia.antivirus;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Why a quarantine operation failed.
 */
@PublicAPI
public enum QuarantineExceptionReason {
    Unknown,
    NotEnoughDiskSpace
}
