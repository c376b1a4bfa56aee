package com.norsavia.rootdetector;

import com.dorrarex.components.utils.annotations.NotObfuscated;
import com.dorrarex.components.utils.annotations.PublicAPI;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.internal2.FullScanner;
import com.norsavia.internal2.RootDetectorLoader;
import com.norsavia.plugins.impl.KfpStatisticPluginImpl;

/**
 * Process-wide singleton, obtained only through getInstance.
 */
@PublicAPI
public final class RootDetector {
    /**
     * Volatile so the unsynchronized first check in getInstance never sees a partly constructed
     * object.
     */
    private static volatile RootDetector instance = null;

    @NotObfuscated private final RootDetectorLoader mRootDetector = new RootDetectorLoader();
    private final FullScanner rootChecker = new FullScanner();


    private RootDetector(){}
    public static RootDetector getInstance() {
        if (instance == null) {
            synchronized (RootDetector.class) {
                if (instance == null) {
                    instance = new RootDetector();
                }
            }
        }
        return instance;
    }

    /**
     * Returns true if the device is rooted, false otherwise.
     *
     * @return boolean value
     * @throws SdkLicenseViolationException on a license violation.
     */
    @Deprecated
    public boolean isRoot() throws SdkLicenseViolationException {
        // Uses RootDetectorLoader, while checkRoot uses FullScanner.
        boolean isRoot = mRootDetector.detectRoot();
        KfpStatisticPluginImpl plugin = KfpStatisticPluginImpl.findInstance();
        // Reporting happens only when a statistics plugin is registered. Its absence does not
        // change the returned result.
        if (plugin != null) {
            plugin.reportHackDeviceDetect(isRoot);
        }
        return isRoot;
    }

    /**
     * Returns true if the device is rooted, false otherwise.
     *
     * @return boolean value
     * @throws SdkLicenseViolationException on a license violation.
     */
    public boolean checkRoot() throws SdkLicenseViolationException {

        boolean isRoot = rootChecker.scanForThreats();
        KfpStatisticPluginImpl plugin = KfpStatisticPluginImpl.findInstance();
        if (plugin != null) {
            plugin.reportHackDeviceDetect(isRoot);
        }
        return isRoot;
    }
}
