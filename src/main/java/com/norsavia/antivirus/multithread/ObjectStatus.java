package com.norsavia.antivirus.multithread;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * How the scan of one object ended.
 */
@PublicAPI
public enum ObjectStatus {
    Ok,
    AccessDenied,
    WriteError,
    UnknownError
}
