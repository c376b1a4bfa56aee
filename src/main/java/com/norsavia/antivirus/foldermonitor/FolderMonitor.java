package com.norsavia.antivirus.foldermonitor;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * A monitor over one folder, created by FolderMonitorBuilder.create. These setters mirror the
 * builder's options, and setScanSignature has no effect.
 */
@PublicAPI
public interface FolderMonitor {
    /**
     * Starts monitoring.
     */
    void start();

    /**
     * Stops monitoring.
     */
    void stop();

    /**
     * @return path to the monitored folder.
     */
    String getFolderPath();

    /**
     * @param cure If true, infected files will be cured.
     */
    void setCureInfectedFiles(boolean cure);


    /**
     * @deprecated Setting is ignored.
     *
     * @param scanSignature deprecated
     */
    @Deprecated
    void setScanSignature(boolean scanSignature);

    /**
     * @param scanAllowed Scan UDS trusted files.
     */
    void setScanUdsAllow(boolean scanAllowed);

    /**
     * @param scanArchived Scan archived objects.
     */
    void setScanArchived(boolean scanArchived);

    /**
     * @param skip If true Skip adware and Riskware.
     */
    void setSkipRiskware(boolean skip);
}
