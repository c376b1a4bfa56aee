package com.norsavia.taskreputation;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Reputation of an application package.
 */
@PublicAPI
public enum Verdict {
    Unknown,
    Trusted,
    Untrusted
}
