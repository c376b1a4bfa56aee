package com.norsavia.internal2;

import android.content.Context;

import com.norsavia.license.SdkLicense;

public abstract class BaseLicense implements SdkLicense {
    public void onSetUp(Context context) {
    }

    public void onConfigure(SettingsAccessor settingsAccessor) {
    }

    public abstract boolean isActive();

    /**
     * The current time is converted to whole seconds, so the expiry date must be in seconds since
     * the epoch.
     */
    public boolean isLicenseExpired() {
        long currentTime = System.currentTimeMillis() / 1000;

        // Expiry equal to the current second still counts as not expired.
        if (currentTime > getLicenseKeyExpireDate()) {
            return true;
        }

        return false;
    }

    public abstract String getLicenseKey();

    public abstract void refresh();
}
