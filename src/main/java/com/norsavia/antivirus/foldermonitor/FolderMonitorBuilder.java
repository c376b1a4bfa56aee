package com.norsavia.antivirus.foldermonitor;

import com.dorrarex.components.utils.annotations.PublicAPI;
import com.norsavia.internal2.FolderMonitorImpl;
import com.norsavia.internal2.LicenseChecker;
import com.norsavia.license.SdkLicenseViolationException;

/**
 * The FolderMonitorBuilder is used to create FolderMonitor objects.
 */
@PublicAPI
public final class FolderMonitorBuilder {

    private final String folderPath;
    private FolderMonitorListener folderListener;
    private FolderMonitorSuspiciousListener suspiciousListener;
    /**
     * Starts at 0, so every scan option is off until its setter is called.
     */
    private int flags;
    private int cureMode;

    /**
     * @param folderPath Path to folder that This monitor will be created for.
     */
    public FolderMonitorBuilder(String folderPath) {
        this.folderPath = folderPath;
        // Applies the default cure mode 2 through the setter, so cureMode is never left at 0.
        setCureInfectedFiles(false);
    }

    /**
     * Selects the cure mode passed to the monitor.
     *
     * @param cure If true, infected files will be cured.
     * @return FolderMonitorBuilder
     */
    public FolderMonitorBuilder setCureInfectedFiles(boolean cure) {
        // The value is 5 when curing and 2 otherwise, and it is passed to the monitor unchanged.
        this.cureMode = cure ? 5 : 2;
        return this;
    }

    /**
     * Sets the folder monitor listener.
     *
     * @param folderListener Listener to be set.
     * @return FolderMonitorBuilder
     */
    public FolderMonitorBuilder setFolderMonitorListener(FolderMonitorListener folderListener) {
        this.folderListener = folderListener;
        return this;
    }

    /**
     * Sets listeners for notify about suspicious and enables the matching scan flag.
     *
     * @param folderListener Listener will be notified about suspicious.
     * @return FolderMonitorBuilder
     */
    public FolderMonitorBuilder setFolderMonitorSuspiciousListener(FolderMonitorSuspiciousListener
                                                                           folderListener) {
        this.suspiciousListener = folderListener;
        // Setting this listener turns bit 4096 on, even when null is passed. Nothing in this
        // builder turns it off again.
        updateFlag(true, 4096);
        return this;
    }

    /**
     * @deprecated Setting is ignored.
     *
     * @param scanSignature deprecated
     * @return FolderMonitorBuilder
     */
    @Deprecated
    public FolderMonitorBuilder setScanSignature(boolean scanSignature) {
        return this;
    }

    /**
     * @param scanAllowed Scan UDS trusted files.
     * @return FolderMonitorBuilder
     */
    public FolderMonitorBuilder setScanUdsAllow(boolean scanAllowed) {
        updateFlag(scanAllowed, 512);
        return this;
    }

    /**
     * @param scanOnly True if only uds-trusted files must be scanned.
     * @return FolderMonitorBuilder
     */
    public FolderMonitorBuilder setScanUdsOnly(boolean scanOnly) {
        updateFlag(scanOnly, 1024);
        return this;
    }

    /**
     * @param scanArchived Scan archived objects.
     * @return FolderMonitorBuilder
     */
    public FolderMonitorBuilder setScanArchived(boolean scanArchived) {
        updateFlag(scanArchived, 2);
        return this;
    }

    /**
     * @param skip If true Skip adware and Riskware.
     * @return FolderMonitorBuilder
     */
    public FolderMonitorBuilder setSkipRiskware(boolean skip) {
        updateFlag(skip, 2048);
        return this;
    }

    /**
     * This method creates folder monitor.
     *
     * @return FolderMonitor object
     * @throws SdkLicenseViolationException if the license check fails
     */
    public FolderMonitor create() throws SdkLicenseViolationException {

        // The license is checked on every create and not in the constructor, so configuring the
        // builder never throws. Only creating a monitor can throw.
        LicenseChecker.checkLicense();

        // flags and cureMode are passed as ints, so later setter calls do not change monitors that
        // were already created.
        return new FolderMonitorImpl(folderPath, folderListener, suspiciousListener, flags, cureMode);
    }

    /**
     * Sets or clears one bit and leaves the others alone, so setters can be called in any order or
     * repeated. For example, flags 0x202 after setScanUdsAllow(false) becomes 0x2.
     */
    private void updateFlag(boolean enable, int flag) {
        if (enable) {
            flags |= flag;
        } else {
            flags &= ~flag;
        }
    }


}
