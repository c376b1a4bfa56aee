package com.norsavia.internal2;

import android.content.Context;

import com.dorrarex.components.systemsecurity.SystemSecuritySetting;
import com.norsavia.antivirus.systemsecurity.SystemSecurityCheckResult;
import com.norsavia.antivirus.systemsecurity.SystemSecurityVerdict;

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

    @Override
    public SystemSecurityCheckResult checkSystemSecurity() {
        int flags = (isSettingEnabled(SystemSecuritySetting.UsbDebugOn) ? SystemSecurityCheckResult.USB_DEBUG_ON_FLAG : 0)
                | (isSettingEnabled(SystemSecuritySetting.InstallNonMarketAppsAllowed) ? SystemSecurityCheckResult.INSTALL_NON_MARKET_APPS_ALLOWED_FLAG : 0)
                | (isSettingEnabled(SystemSecuritySetting.ActivePasswordProtection) ? 0 : SystemSecurityCheckResult.DEVICE_PASSWORD_QUALITY_LOW_FLAG);
        return new SystemSecurityCheckResult(flags == 0 ? SystemSecurityVerdict.Secure : SystemSecurityVerdict.Insecure, flags);
    }
}
