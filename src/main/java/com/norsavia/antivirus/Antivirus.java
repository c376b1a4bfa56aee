/*
 * Public entry point to the antivirus engine. It covers engine setup, creation of single and
 * multithreaded scanners, real-time monitor control, quarantine management, threat removal and
 * protection against uninstalling apps. Methods that can hit license limits declare
 * SdkLicenseViolationException.
 */
package com.norsavia.antivirus;

import android.app.Activity;
import android.content.Context;

import com.dorrarex.components.utils.annotations.PublicAPI;
import com.norsavia.antivirus.multithread.MultithreadedScanner;
import com.norsavia.license.SdkLicenseViolationException;

import java.util.List;

@PublicAPI
public interface Antivirus {

    /**
     * Takes directories for native libraries and databases; the second overload adds a cache
     * directory.
     */
    void initAntivirus(Context context, String libDir, String dbDir) throws SdkLicenseViolationException;
    void initAntivirus(Context context, String libDir, String dbDir, String cacheDir) throws SdkLicenseViolationException;

    boolean isInitialized();

    Scanner createScanner();
    /**
     * Takes a thread count and a maximum number of queued tasks.
     */
    MultithreadedScanner createMultithreadedScanner(int threadCount, int maxTasksCount);

    /**
     * setMonitorState and setMonitorStateSync switch the real-time monitor on or off and may throw
     * SdkLicenseViolationException.
     */
    void setMonitorState(boolean enable) throws SdkLicenseViolationException;
    void setMonitorStateSync(boolean enable) throws SdkLicenseViolationException;

    boolean isMonitorActive();

    /**
     * Monitor scan and clean modes are int codes; each setter returns an int.
     */
    int setMonitorScanMode(int mode);

    int getMonitorScanMode();

    int setMonitorCleanMode(int mode);

    int getMonitorCleanMode();

    /**
     * Each listener setter returns a listener of the same type.
     */
    MonitorEventListener setMonitorListener(MonitorEventListener monitorListener);

    MonitorEventListener getMonitorListener();

    MonitorSuspiciousEventListener setMonitorSuspiciousListener(MonitorSuspiciousEventListener monitorSuspiciousEventListener);

    MonitorSuspiciousEventListener getMonitorSuspiciousListener();

    MonitoringListener setMonitoringListener(MonitoringListener monitoringListener);

    MonitoringListener getMonitoringListener();

    /**
     * The flags passed here come back in MonitorItem from getMonitoredDirectories.
     */
    void addDirectoryToMonitor(String dir, int flags);

    void removeDirectoryFromMonitor(String dir);

    List<MonitorItem> getMonitoredDirectories();

    void addExclusionToMonitor(String exclusion);

    void removeExclusionFromMonitor(String exclusion);

    List<String> getMonitorExclusions();

    VirusDbInfo getVirusDbInfo();

    void addToQuarantine(ThreatInfo threatInfo) throws QuarantineException;

    /**
     * Deprecated overload that identifies the threat by name and category strings instead of by
     * ThreatInfo.
     */
    @Deprecated
    void addToQuarantine(String name, String category) throws QuarantineException;

    void removeFromQuarantine(String name) throws QuarantineException;

    void restoreFromQuarantine(String name) throws QuarantineException;

    void restoreFromQuarantine(String name, String path) throws QuarantineException;

    void clearQuarantine();

    long getQuarantineObjectsCount() throws QuarantineException;

    /**
     * Pages through quarantine entries, starting at offset and returning up to count items.
     */
    List<QuarantineItemInfo> getQuarantineItems(int offset, int count) throws QuarantineException;

    boolean removeThreat(ThreatInfo threatInfo);

    /**
     * These removals take an Activity, and ThreatInfo.isDeviceAdminThreat tells which threats need
     * the device-admin path.
     */
    boolean removeDeviceAdminThreat(ThreatInfo threatInfo, Activity activity);

    boolean removeNonpersistentThreat(ThreatInfo threatInfo, Activity activity);

    AppUninstallingHandler getAppUninstallingHandler();

    /**
     * The handler shows or hides the unblock dialog and is told through onUninstallFinished
     * whether an uninstall succeeded.
     */
    void setAppUninstallingHandler(AppUninstallingHandler appUninstallingHandler);

    long getUninstallAppProtectionTime();

    void setUninstallAppProtectionTime(long time);

    boolean isCloudCheckAvailable();
}
