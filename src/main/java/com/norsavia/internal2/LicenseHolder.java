package com.norsavia.internal2;

import android.content.Context;

import com.norsavia.license.SdkLicense;

import java.io.File;

/**
 * Holds the SDK's key licence, which the start creates. Until then there is none, and
 * {@link LicenseChecker} refuses.
 */
public final class LicenseHolder {
    private static BaseLicense license;
    private static Context appContext;

    private LicenseHolder() {
    }

    public static SdkLicense getLicense() {
        return license;
    }

    /**
     * Creates the key licence over the settings, once; later calls keep the first one.
     */
    public static synchronized void init(Context context, File dataDir, SettingsAccessor settings) {
        if (license == null) {
            SdkLicense2 created = new SdkLicense2();
            created.onSetUp(context);
            created.onConfigure(settings);
            appContext = context.getApplicationContext();
            license = created;
        }
    }

    /**
     * Starts a background re-check of the key licence, if there is one.
     */
    public static void release() {
        BaseLicense current = license;
        if (current != null) {
            current.refresh();
        }
    }

    /**
     * The id that the bases requests carry: the install id.
     */
    public static String getEncodedStrings() {
        return InstallIdStore.getInstallId(appContext);
    }
}
