package com.norsavia.internal2;

import com.dorrarex.components.systemsecurity.SystemSecuritySetting;
import com.norsavia.antivirus.systemsecurity.SystemSecurityCheckResult;

/**
 * Tells whether a security-relevant system setting is on.
 */
public interface SecurityChecker {

    /**
     * @return true if the setting is on (for example, USB debugging is enabled)
     */
    boolean isSettingEnabled(SystemSecuritySetting setting);

    /**
     * @return the system status check: insecure with the flags of what it finds (USB debugging on,
     *         non-market apps allowed, no secure screen lock), secure with 0 when it finds none
     */
    SystemSecurityCheckResult checkSystemSecurity();
}
