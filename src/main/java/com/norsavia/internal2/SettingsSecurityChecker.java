package com.norsavia.internal2;

import android.content.Context;

import com.dorrarex.components.systemsecurity.SystemSecuritySetting;

/**
 * The checker that {@link SecuritySettings#createChecker} gives: each call reads the system's
 * current setting.
 */
final class SettingsSecurityChecker implements SecurityChecker {
    private final Context context;

    SettingsSecurityChecker(Context context) {
        this.context = context;
    }

    @Override
    public boolean isSettingEnabled(SystemSecuritySetting setting) {
        return SecuritySettings.isSecuritySettingEnabled(setting, context);
    }
}
