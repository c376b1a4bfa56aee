package com.norsavia.internal2;

import com.dorrarex.components.systemsecurity.SystemSecuritySetting;

/**
 * Tells whether a security-relevant system setting is on.
 */
public interface SecurityChecker {

    /**
     * @return true if the setting is on (for example, USB debugging is enabled)
     */
    boolean isSettingEnabled(SystemSecuritySetting setting);
}
