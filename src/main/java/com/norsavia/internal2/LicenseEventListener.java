package com.norsavia.internal2;

/**
 * Receives the results of licence tasks and gives them the stored licence settings.
 */
public interface LicenseEventListener extends LicenseCallback {
    SettingsAccessor getSettings();
}
