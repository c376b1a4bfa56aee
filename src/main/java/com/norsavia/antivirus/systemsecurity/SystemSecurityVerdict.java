package com.norsavia.antivirus.systemsecurity;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Verdict of a system status check; the result's flags give its details.
 */
@PublicAPI
public enum SystemSecurityVerdict {
    Secure,
    Insecure
}
