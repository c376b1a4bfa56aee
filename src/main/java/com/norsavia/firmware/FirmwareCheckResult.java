package com.norsavia.firmware;

import android.text.TextUtils;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Result of firmware check.
 */
@PublicAPI
public class FirmwareCheckResult {

    private String updateVersion;

    private FirmwareCheckVerdict verdict;

    /**
     * The fields have no setters, so the values set here never change.
     */
    public FirmwareCheckResult(FirmwareCheckVerdict verdict, String updateVersion) {
        this.verdict = verdict;
        this.updateVersion = updateVersion;
    }

    /**
     * Getting the verdict.
     *
     * @return the verdict.
     */
    public FirmwareCheckVerdict getVerdict() {
        return this.verdict;
    }

    /**
     * Update is available if a value returned from {@link #getUpdateVersion()}
     * is not empty.
     * @return whether an update for firmware is available.
     * @see #getUpdateVersion()
     * @see #getVerdict()
     */
    public boolean isUpdateAvalable() {
        // TextUtils.isEmpty treats both null and "" as empty, so either value means no update is
        // available.
        return !TextUtils.isEmpty(this.updateVersion);
    }

    /**
     * Returns update version if update is available.
     * @return update version.
     * @see #isUpdateAvalable()
     * @see #getVerdict()
     */
    public String getUpdateVersion() {
        return this.updateVersion;
    }
}
