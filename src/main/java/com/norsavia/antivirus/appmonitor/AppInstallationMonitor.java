package com.norsavia.antivirus.appmonitor;

import android.content.Context;

import com.dorrarex.components.utils.annotations.PublicAPI;
import com.norsavia.antivirus.ScannerConstants;
import com.norsavia.internal2.AppPolicyManager;

import java.util.List;

@PublicAPI
public class AppInstallationMonitor {
    private final AppPolicyManager policy;
    private boolean scanUdsOnly;
    private boolean scanUdsAllow;
    private boolean skipRiskwareAdware;
    private boolean deepScan;

    public AppInstallationMonitor(Context context) {
        // Only the application context reaches the policy, never the caller's own context.
        policy = AppPolicyManager.getInstance(context.getApplicationContext());
    }

    /**
     * @deprecated Setting is ignored.
     *
     * @param scanSignature deprecated
     */
    @Deprecated
    public void setScanSignature(boolean scanSignature) {
    }

    /**
     * @param scanAllowed Scan UDS trusted installed applications.
     */
    public void setScanUdsAllow(boolean scanAllowed) {
        scanUdsAllow = scanAllowed;

        // Each setter pushes the whole recomputed mask, so the policy never gets one setting apart
        // from the others.
        applyFlags();
    }

    /**
     * @param scanOnly Scan only UDS trusted installed applications.
     */
    public void setScanUdsOnly(boolean scanOnly) {
        scanUdsOnly = scanOnly;

        applyFlags();
    }

    /**
     * @param skipRiskware Ignore adware and riskware threats.
     */
    public void setSkipRiskwareAdware(boolean skipRiskware) {
        skipRiskwareAdware = skipRiskware;

        applyFlags();
    }

    /**
     * @param enabled Deep scan.
     */
    public void setDeepScan(boolean enabled) {
        deepScan = enabled;

        applyFlags();
    }

    /**
     * Enables the installation monitor with the given listeners.
     *
     * @param appInstallationMonitorListener           monitor listener.
     * @param appInstallationMonitorSuspiciousListener listener for suspicious applications.
     */
    public void enable(AppInstallationMonitorListener appInstallationMonitorListener,
                       AppInstallationMonitorSuspiciousListener appInstallationMonitorSuspiciousListener) {
        // The mask is recomputed from the current fields, so setters called before enable take
        // effect here.
        final int flags = computeFlags();

        policy.start(appInstallationMonitorListener, appInstallationMonitorSuspiciousListener, flags);
    }

    /**
     * Disables the monitor.
     */
    public void disable() {
        policy.stop();
    }

    /**
     * @return List of missed packages.
     */
    public List<String> getMissedPackagesList() {
        return policy.getPendingPackages();
    }

    public void resetMissedPackagesList() {
        policy.clearPendingPackages();
    }

    /**
     * Builds the mask handed to the policy. UDS-only wins: it returns 0x400 alone and drops the
     * other three settings even when they are set. Otherwise bit 2 is always present; for example,
     * allow plus deep scan gives 2 | 0x200 | 0x4000 = 0x4202.
     */
    private int computeFlags() {
        int res;

        if (scanUdsOnly) {
            // UDS-only mode uses this flag alone
            res = ScannerConstants.SCAN_MODE_ONLY_UDS;
        } else {
            res = ScannerConstants.SCAN_MODE_ARCHIVED;

            if (scanUdsAllow) {
                res |= ScannerConstants.SCAN_MODE_ALLOW_UDS;
            }

            if (skipRiskwareAdware) {
                res |= ScannerConstants.SCAN_MODE_SKIP_RISKWARE_ADWARE;
            }

            if (deepScan) {
                res |= ScannerConstants.SCAN_MODE_DEEP_SCAN_ENABLED;
            }
        }

        return res;
    }

    private void applyFlags() {
        policy.setProtectionTime(computeFlags());
    }
}
