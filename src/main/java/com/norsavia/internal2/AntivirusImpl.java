/*
 * Implements the Android anti-virus service as a lazily created singleton. initAntivirus opens the
 * signature bases, a quarantine store, a cloud-check facade and a storage monitor, and most other
 * operations call checkInitialized first. Monitor detections return through onThreatDetected. That
 * method sends suspicious verdicts to the monitor's executor and hands ordinary ones to the
 * monitor listener, unless ThreatDetectionCache reports them as just handled. Quarantine and
 * restore mark paths in that cache, so the file changes they cause are not reported again.
 * Application threats are removed by launching uninstall or device-admin screens and helper
 * threads, and the outcome comes back through onActivityResult.
 */
package com.norsavia.internal2;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dorrarex.components.watchdog.WatchDog;
import com.norsavia.NorsaVia;
import com.norsavia.antivirus.Antivirus;
import com.norsavia.antivirus.AppUninstallingHandler;
import com.norsavia.antivirus.MonitorEventListener;
import com.norsavia.antivirus.MonitorItem;
import com.norsavia.antivirus.MonitorSuspiciousEventListener;
import com.norsavia.antivirus.MonitoringListener;
import com.norsavia.antivirus.QuarantineException;
import com.norsavia.antivirus.QuarantineExceptionReason;
import com.norsavia.antivirus.QuarantineItemInfo;
import com.norsavia.antivirus.Scanner;
import com.norsavia.antivirus.SuspiciousThreatType;
import com.norsavia.antivirus.ThreatInfo;
import com.norsavia.antivirus.VirusDbInfo;
import com.norsavia.antivirus.impl.AvObjectScanner;
import com.norsavia.antivirus.impl.ScannerImpl;
import com.norsavia.antivirus.impl.UdsAvailabilityChecker;
import com.norsavia.antivirus.impl.UdsFacade;
import com.norsavia.antivirus.multithread.MultithreadedScanner;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.plugins.impl.KfpStatisticPluginImpl;
import com.norsavia.plugins.impl.KfpStatisticPluginImpl.ThreatCuredType;
import com.norsavia.shared.SdkUtils;
import com.norsavia.shared.cellmon.FakeActivity;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Provides base operations for anti-virus SDK.
 */
public final class AntivirusImpl implements Antivirus, ActivityResultHandler, QuarantineManager, ActivityResultListener {
    /**
     * Selects the device-admin removal path: on Lollipop and later FakeActivity's launch intent is
     * started, on earlier versions the admin intent from DeviceAdminHelper is started directly.
     */
    static final boolean isLollipopOrLater = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    private final static String TAG = AntivirusImpl.class.getSimpleName();
    private static AntivirusImpl instance;
    /**
     * Guards monitorListener and suspiciousListener, so onThreatDetected reads both as one
     * consistent pair.
     */
    private final Object lock = new Object();
    /**
     * Holds recently handled paths and names; onThreatDetected drops ordinary monitor events that
     * match them, and setMonitorState clears it on every start.
     */
    private final ThreatDetectionCache threatFilter = new ThreatDetectionCache();
    private volatile boolean initialized;
    private volatile boolean ready = true;
    private MonitorEventListener monitorListener;
    private volatile MonitoringListener monitoringListener;
    private MonitorSuspiciousEventListener suspiciousListener;
    Context context;
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean monitorActive;
    private FilterDatabase quarantine;
    private DatabaseOpener state;
    /**
     * Defaults pushed into the monitor on each start; 2 is one of the two values
     * setMonitorCleanMode accepts.
     */
    private int monitorScanMode = 0;
    private int monitorCleanMode = 2;
    /**
     * Built in initAntivirus and also used as the lock for monitorActive and both mode fields, so
     * it must exist before any method that synchronizes on it.
     */
    StorageScanMonitor monitor;
    private UdsFacade udsFacade;
    private String appId;
    private AppPaths config;
    Signature[] signatures;
    /**
     * Threat whose removal screen is awaited; removeThreatPackage sets it and onActivityResult
     * consumes it once.
     */
    private volatile ThreatInfo pendingThreat;
    long uninstallAppProtectionTime = 60000;
    private AppUninstallingHandler appUninstallingHandler;
    /**
     * Set after an UnblockDialogRunner is posted, so removePackage posts at most one while the
     * flag stays true.
     */
    volatile boolean handlerPosted;
    private ApplicationThreatStore applicationRemover;

    /**
     * The static synchronized keeps two racing threads from creating two instances.
     */
    public synchronized static Antivirus getInstance() {
        if (instance == null) {
            instance = new AntivirusImpl();
        }
        return instance;
    }

    private AntivirusImpl() {
    }

    @Override
    public MonitorEventListener getMonitorListener() {
        synchronized (lock) {
            return monitorListener;
        }
    }

    @Override
    public MonitorEventListener setMonitorListener(MonitorEventListener monitorEventListener) {
        // Swaps under lock and returns the previous listener, which is null if none was set.
        MonitorEventListener old;
        synchronized (lock) {
            old = monitorListener;
            monitorListener = monitorEventListener;
        }
        return old;
    }

    @Override
    public MonitorSuspiciousEventListener getMonitorSuspiciousListener() {
        synchronized (lock) {
            return suspiciousListener;
        }
    }

    @Override
    public MonitorSuspiciousEventListener setMonitorSuspiciousListener(MonitorSuspiciousEventListener suspiciousEventListener) {
        MonitorSuspiciousEventListener old;
        synchronized (lock) {
            old = suspiciousListener;
            suspiciousListener = suspiciousEventListener;
        }
        return old;
    }

    @Override
    public MonitoringListener setMonitoringListener(MonitoringListener listener) {
        MonitoringListener old = monitoringListener;
        monitoringListener = listener;
        return old;
    }

    @Override
    public MonitoringListener getMonitoringListener() {
        return monitoringListener;
    }

    @Override
    public long getUninstallAppProtectionTime() {
        return uninstallAppProtectionTime;
    }

    /**
     * Sets new uninstalled application protection time.<br/>
     * By default application protection time is 60000 milliseconds.
     * @param uninstallAppProtectionTime new uninstalled application protection time, must not be negative.
     */
    @Override
    public void setUninstallAppProtectionTime(long uninstallAppProtectionTime) {
        // Zero is accepted; only a negative time throws.
        if(uninstallAppProtectionTime < 0) {
            throw new IllegalArgumentException(decryptString(43, 312, encodedStrings[138]));
        }
        this.uninstallAppProtectionTime = uninstallAppProtectionTime;
    }

    @Override
    public AppUninstallingHandler getAppUninstallingHandler() {
        return appUninstallingHandler;
    }

    @Override
    public void setAppUninstallingHandler(AppUninstallingHandler appUninstallingHandler) {
        this.appUninstallingHandler = appUninstallingHandler;
    }

    @Override
    public int getMonitorScanMode() {
        checkInitialized();
        return this.monitorScanMode;
    }

    @Override
    public int setMonitorScanMode(int flags) {
        checkInitialized();
        // Zero is allowed; any other value must share a bit with 0xd7, e.g. 0x08 gives 0x08 & 0xd7
        // = 0 and throws, while 0x09 gives 0x01 and passes.
        if (flags != 0 && (flags & 0xd7) == 0) {
            throw new IllegalArgumentException(decryptString(encodedStrings[101], stringKey | 0x1a, -encodedStrings[404]));
        }
        // checkInitialized has to run first because monitor is null until initAntivirus builds it;
        // the lock keeps the field and the monitor's mode in step with setMonitorState.
        synchronized (monitor) {
            int old = this.monitorScanMode;
            this.monitor.setScanMode(flags);
            this.monitorScanMode = flags;
            return old;
        }
    }

    @Override
    public int getMonitorCleanMode() {
        checkInitialized();
        return this.monitorCleanMode;
    }

    @Override
    public int setMonitorCleanMode(int flags) {
        checkInitialized();
        // Only 1 and 2 are accepted; for example 0 or 3 throws before anything changes.
        if (flags != 1) {
            if (flags != 2) {
                throw new IllegalArgumentException(decryptString(encodedStrings[338] - 1, encodedStrings[338], -encodedStrings[404]));
            }
        }
        synchronized (monitor) {
            int old = this.monitorCleanMode;
            this.monitor.setScanPriority(flags);
            this.monitorCleanMode = flags;
            return old;
        }
    }

    @Override
    public boolean isMonitorActive() {
        checkInitialized();
        synchronized (monitor) {
            return monitorActive;
        }
    }

    @Override
    public void setMonitorStateSync(boolean active) throws SdkLicenseViolationException {
        setMonitorState(active);
        // Only activation blocks, holding monitor's lock until the monitor reports running;
        // deactivation returns right after stop.
        if (active) {
            synchronized (monitor) {
                monitor.waitUntilRunning();
            }
        }
    }

    @Override
    public void setMonitorState(boolean active) throws SdkLicenseViolationException {
        if (active) {
            // The license is checked only when activating, and before the initialization check, so
            // an unlicensed activation fails with SdkLicenseViolationException even before init.
            LicenseChecker.check();
        }
        checkInitialized();
        synchronized (monitor) {
            if (active) {
                // Clearing first keeps paths marked before this start from hiding new events; the
                // current modes are pushed before start3, so changes made while stopped take
                // effect.
                threatFilter.clear();
                this.monitor.setScanPriority(monitorCleanMode);
                this.monitor.setScanMode(monitorScanMode);
                this.monitor.start3();
            } else {
                this.monitor.stop();
            }
            monitorActive = active;
        }
    }

    @Override
    public void addDirectoryToMonitor(String path, int scanPolicyFlags) {
        monitor.addPathWithFlags(path, scanPolicyFlags);
    }

    @Override
    public void removeDirectoryFromMonitor(String dir) {
        monitor.addExclusion(dir);
    }

    @Override
    public List<MonitorItem> getMonitoredDirectories() {
        return monitor.getMonitorItems();
    }

    @Override
    public void addExclusionToMonitor(String dir) {
        monitor.removeExclusion(dir);
    }

    @Override
    public void removeExclusionFromMonitor(String dir) {
        monitor.removeWatchedPath(dir);
    }

    @Override
    public List<String> getMonitorExclusions() {
        return monitor.getExclusions();
    }

    private Scanner createScannerOfType(AvObjectScanner.ScannerType scannerType) {
        checkInitialized();
        // Each call builds a new scanner that shares the backend state, app id, bases path, paths
        // config and signatures captured at init.
        return new ScannerImpl(context, state, appId, NorsaVia.getPathToBases().getAbsolutePath(), config, signatures, scannerType);
    }

    @Override
    public Scanner createScanner() {
        return createScannerOfType(AvObjectScanner.ScannerType.OnDemand);
    }

    @Override
    public MultithreadedScanner createMultithreadedScanner(int scannerSizeLimit, int queueSizeLimit) {
        checkInitialized();
        // The size and queue limits are passed through unchanged.
        return new MultithreadedScannerAdapter(context, state, appId, config, signatures, scannerSizeLimit, queueSizeLimit);
    }

    public Scanner createOnAccessScanner() {
        return createScannerOfType(AvObjectScanner.ScannerType.OnAccsess);
    }

    @Override
    public VirusDbInfo getVirusDbInfo() {
        checkInitialized();
        BasesInfo info = BasesStorage.getInstance().getBasesInfo();
        VirusDbInfo dbInfo = new VirusDbInfo();

        // When the bases info is empty, the VirusDbInfo keeps its default field values.
        if (info.isNonEmpty()) {
            Calendar calendar = Calendar.getInstance();
            // Calendar.getInstance uses the default time zone, so the fields give local time for
            // the stored timestamp.
            calendar.setTime(new Date(info.getTimeMillis()));

            dbInfo.mMinute = calendar.get(Calendar.MINUTE);
            dbInfo.mHour = calendar.get(Calendar.HOUR);
            dbInfo.mDay = calendar.get(Calendar.DAY_OF_MONTH);
            dbInfo.mMonth = calendar.get(Calendar.MONTH);
            dbInfo.mYear = calendar.get(Calendar.YEAR);
            dbInfo.mSecond = calendar.get(Calendar.SECOND);
            dbInfo.mRecords = info.getCount();
            dbInfo.mSize = info.getSizeBytes();
            dbInfo.mKnownThreatsCount = info.getStamp();
        }
        return dbInfo;
    }

    @Override
    public boolean onThreatDetected(ThreatInfo verdict) {
        MonitorSuspiciousEventListener suspiciousEventListener;
        MonitorEventListener monitorEventListener;

        // Both listeners are copied under the lock and called outside it, so a slow callback never
        // blocks the setters.
        synchronized (lock) {
            suspiciousEventListener = suspiciousListener;
            monitorEventListener = monitorListener;
        }

        // A non-null suspicious type selects the suspicious path; otherwise the verdict is
        // classified for the ordinary listener.
        SuspiciousThreatType type = ThreatTypeMapper.getSuspiciousType(verdict.getVirusName());

        if (type != null) {
            // Suspicious events are dropped when there is no listener or the monitor has no
            // executor; otherwise they run on that executor, not on the caller's thread.
            if (suspiciousEventListener != null && monitor.getExecutor() != null) {
                monitor.getExecutor().submit(new SuspiciousThreatTask(this, verdict, suspiciousEventListener, type));
            }
        } else {
            if (monitorEventListener != null) {
                // The recently-handled check applies only to ordinary threats.
                if (!threatFilter.isRecentlyHandled(verdict))
                    monitorEventListener.onMonitorEvent(verdict, ThreatTypeMapper.classify(verdict.getVirusName()));
            }
        }
        // Returns true whether or not any listener was notified.
        return true;
    }

    /**
     * Called by initAntivirus before new engines are made; a failure in stop is printed and
     * ignored, so re-initialization continues.
     */
    private void releaseEngines() {
        if (quarantine != null) {
            quarantine.deleteAll();
            quarantine = null;
        }
        if (monitor != null) {
            try {
                monitor.stop();
            } catch(Exception e) {
                e.printStackTrace();
            }
            monitor = null;
        }
    }

    @Override
    public synchronized void initAntivirus(Context context, String appId, String paths) throws SdkLicenseViolationException {
        // Defaults the quarantine path to a private app directory whose name is decoded from the
        // string table.
        byte b = encodedStrings[60];
        initAntivirus(context, appId, paths, context.getDir(decryptString(b, b | 87, encodedStrings[10]), Context.MODE_PRIVATE).getAbsolutePath());
    }

    @Override
    public synchronized void initAntivirus(Context context, String appId, String paths, String quarantinePath) throws SdkLicenseViolationException {
        // The license is checked on every call, even once initialized; after that check an
        // initialized instance returns unchanged.
        LicenseChecker.check();
        if (initialized) {
            return;
        }
        this.context = context.getApplicationContext();
        try {
            // The host package's signatures are kept and passed to every scanner created later; a
            // missing package becomes a RuntimeException.
            this.signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(decryptString(encodedStrings[258] + 1, encodedStrings[35], -encodedStrings[198]), e);
        }
        String basesPath = NorsaVia.getPathToBases().getAbsolutePath();

        this.config = new AppPaths(context);
        // Any quarantine and monitor from an earlier run are released before the backend is
        // replaced.
        releaseEngines();
        this.state = new ScanBackend();
        this.appId = appId;
        if (ServiceStateHolder.getInstance().isFlagD()) {
            WatchDog.start2(this.context, this.config.getNativeLibraryDir(), this.config.getSecondaryLibraryName(), this.config.getAuxiliaryName());
        }

        // open returns null on success or an error description, which goes into the exception
        // message together with the bases path.
        String errorDescription = BasesStorage.open(state, basesPath, config);
        if (errorDescription != null) {
            byte b = encodedStrings[26];
            throw new IllegalStateException(decryptString(encodedStrings[44], 384, -encodedStrings[198]) + basesPath + decryptString(b, b | 313, encodedStrings[29]) + errorDescription);
        }
        quarantine = FilterDatabase.open(state, quarantinePath, config);
        if (quarantine.isEnabled()) {
            quarantine.getCount();
        }
        udsFacade = UdsFacade.create(state, basesPath, config);
        // Installed packages are handed to the cloud facade once, during init.
        udsFacade.submitScanObjects(InstalledPackageInfo.listInstalled(context));

        // The forwarder routes monitor detections back into onThreatDetected on this instance.
        DetectionForwarder listener = new DetectionForwarder();
        listener.setListener(this);
        try {
            // The monitor receives the current modes, the paths string and the app's data
            // directory; any failure here is wrapped in a RuntimeException and leaves initialized
            // false.
            monitor = new StorageScanMonitor(monitorScanMode, monitorCleanMode, paths, context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).dataDir, context, config, listener);
        } catch (Exception e) {
            throw new RuntimeException(decryptString(26, 340, encodedStrings[237]), e);
        }
        applicationRemover = new ApplicationThreatStore(this.context, this);
        // Set only once every engine exists; initComponents runs after it.
        initialized = true;
        initComponents(context);
    }

    private void initComponents(Context context) {
        UdsCleanupScheduler.scheduleNextRun(context);
        PackageEventReceiver.getInstance().processPendingFiles(context);
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    public boolean isReady() {
        return ready;
    }

    private void checkQuarantineAvailable() {
        checkInitialized();
        // The store must exist and be enabled; otherwise every quarantine operation throws
        // IllegalStateException.
        if (quarantine != null && quarantine.isEnabled()) {
            return;
        }
        throw new IllegalStateException(decryptString(encodedStrings[11], 363, -encodedStrings[339]));
    }

    private void checkQuarantineResult(int value) throws QuarantineException {
        // Maps a native result: 0 returns, -6 throws IllegalArgumentException, 28 carries the
        // NotEnoughDiskSpace reason, and any other code is appended to the message, e.g. -3 gives
        // a QuarantineException ending in -3.
        switch (value) {
            case 0:
                return;
            case -6:
                throw new IllegalArgumentException();
            case 28:
                throw new QuarantineException(decryptString(-encodedStrings[198], 144, -encodedStrings[339]), QuarantineExceptionReason.NotEnoughDiskSpace);
            default:
                throw new QuarantineException(decryptString(-encodedStrings[198], 193, -encodedStrings[339]) + value);
        }
    }

    @Override
    public void addToQuarantine(String filePath, String threatName) throws QuarantineException {
        // A plain path and name carry no verdict, so the reported score is 0.
        quarantineFile(filePath, threatName, 0);
    }

    @Override
    public void addToQuarantine(ThreatInfo verdict) throws QuarantineException {
        // Only a MalwareVerdict carries a score; other verdicts report 0.
        int verdictScore = 0;
        if (verdict instanceof MalwareVerdict){
            verdictScore = ((MalwareVerdict) verdict).getScore();
        }
        quarantineFile(verdict.getFileFullPath(), verdict.getVirusName(), verdictScore);
    }

    private void quarantineFile(String filePath, String threatName, int verdictScore) throws QuarantineException {
        checkQuarantineAvailable();
        boolean monitorActive;
        // Read under the monitor lock, like every other access to monitorActive.
        synchronized (monitor) {
            monitorActive = this.monitorActive;
        }
        if (monitorActive) {
            // While the monitor runs, marking the path keeps a later detection for it from
            // reaching the monitor listener.
            threatFilter.markHandled(filePath);
        }
        // A failed export throws before deletion, so the original file stays; statistics are
        // reported only after the delete attempt.
        checkQuarantineResult(quarantine.exportFilter(filePath, threatName));
        deleteFile(filePath);
        StatisticsScheduler.reportValue(threatName, verdictScore);
    }

    @Override
    public void removeFromQuarantine(String threatName) throws QuarantineException {
        checkQuarantineAvailable();
        checkQuarantineResult(quarantine.removeNumber(threatName));
    }

    @Override
    public void restoreFromQuarantine(String threatName) throws QuarantineException {
        restoreFromQuarantine(threatName, null);
    }

    @Override
    public void restoreFromQuarantine(String threatName, String outFilePath) throws QuarantineException {
        checkQuarantineAvailable();
        QuarantineItemInfo item = null;
        // Loads every item at indices 0 to count - 1 and takes the first whose quarantine name
        // matches exactly; a count of 0 skips the search and throws.
        int count = (int) getQuarantineObjectsCount();
        if (count > 0) {
            for (QuarantineItemInfo i : getQuarantineItems(0, count - 1)) {
                if (i.mQuarantineName.equals(threatName)) {
                    item = i;
                    break;
                }
            }
        }
        if (item == null) {
            throw new QuarantineException(decryptString(encodedStrings[27], 268, -encodedStrings[198]) + threatName);
        }
        String path;
        QuarantineItemInfo threat = item;
        // A null or empty output path restores to the file's original directory.
        if (TextUtils.isEmpty(outFilePath)) {
            path = threat.mFilePath;
        } else {
            path = outFilePath;
        }
        // Both the restored file path and the quarantine name are marked, so the monitor listener
        // is not told about the file reappearing.
        threatFilter.markHandled(path + File.separator + threat.mFileName);
        threatFilter.markHandled(threatName);
        checkQuarantineResult(quarantine.importFilter(threatName, path));
    }

    @Override
    public void clearQuarantine() {
        checkQuarantineAvailable();
        quarantine.optimize();
    }

    @Override
    public long getQuarantineObjectsCount() throws QuarantineException {
        checkQuarantineAvailable();
        // A negative count is treated as an error code; checkQuarantineResult throws for every
        // negative value, since only 0 returns.
        long test = quarantine.getCount();
        if (test < 0) {
            checkQuarantineResult((int) test);
        }
        return test;
    }

    @Override
    public List<QuarantineItemInfo> getQuarantineItems(int beginIndex, int endIndex) throws QuarantineException {
        checkQuarantineAvailable();
        long count = quarantine.getCount();
        // Both ends are inclusive and must lie in [0, count); e.g. begin 2 and end 4 with count 5
        // read 3 records, and a count of 0 makes every index throw.
        if (beginIndex < 0 || beginIndex >= count || endIndex < 0 || endIndex >= count) {
            throw new IndexOutOfBoundsException();
        }
        if (beginIndex > endIndex) {
            throw new IllegalArgumentException(decryptString(encodedStrings[158], 394, encodedStrings[26]));
        }
        QuarantineItemCollector listener = new QuarantineItemCollector();
        // The third argument is the number of records, end - begin + 1.
        quarantine.updateRecord(listener, beginIndex, endIndex - beginIndex + 1);
        return listener.getItems();
    }

    private boolean removeFileThreat(ThreatInfo threat) {
        String filePath = threat.getFileFullPath();
        // Existence is recorded before deletion because deleteFile also returns true for an
        // already missing path, and a cure is reported only for a file that existed.
        boolean virusExists = false;
        if (!TextUtils.isEmpty(filePath)) {
            if (new File(filePath).exists()) {
                virusExists = true;
            }
        }
        if (deleteFile(filePath)) {
            if (virusExists) {
                reportThreatCured(threat, ThreatCuredType.Deleted);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean removeThreat(ThreatInfo threat) {
        if (threat == null) {
            return false;
        }
        if (threat.isApplication()) {
            // Application threats are recorded in the remover before uninstall starts; the result
            // means the uninstall screen was launched, not that it finished.
            applicationRemover.add(threat);
            return uninstallPackage(threat.getPackageName());
        }
        return removeFileThreat(threat);
    }

    final void killBackgroundProcess(String packageName) {
        byte b = encodedStrings[38];
        // The service name is decoded from the string table; any exception from the kill is
        // ignored, so removal goes on.
        ActivityManager activityManager = (ActivityManager) this.context.getSystemService(decryptString(b, b | 0x20, encodedStrings[4]));
        try {
            activityManager.killBackgroundProcesses(packageName);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean removeNonpersistentThreat(ThreatInfo threat, Activity activity) {
        if (threat == null) {
            return false;
        }
        if (threat.isApplication()) {
            return removeThreatPackage(threat, activity);
        }
        return removeFileThreat(threat);
    }

    private boolean removeThreatPackage(ThreatInfo threat, Activity activity) {
        // The result listener and pendingThreat are set before the package checks, so they stay
        // set when this returns false.
        FakeActivity.setResultListener(this);
        pendingThreat = threat;
        String packageName = threat.getPackageName();
        if (StringUtils.isEmpty(packageName)) {
            return false;
        }
        if (!SdkUtils.isPackageExisted(this.context, packageName)) {
            return false;
        }

        killBackgroundProcess(packageName);

        // An active device admin needs a screen opened from an activity; without one this returns
        // false.
        ComponentName admin = DeviceAdminHelper.findActiveAdmin(context, packageName);

        if (admin != null) {
            if (activity == null) {
                return false;
            }

            boolean error = false;
            if (isLollipopOrLater) {
                activity.startActivity(FakeActivity.createLaunchIntent(activity, packageName));
            } else {
                // Before Lollipop a SecurityException switches to FakeActivity's check intent
                // instead of the waiter thread.
                try {
                    activity.startActivity(DeviceAdminHelper.createAdminIntent(context, packageName));
                } catch (SecurityException e) {
                    error = true;
                    e.printStackTrace();
                }
            }
            if (!error) {
                // The waiter thread follows a launch that succeeded.
                new Thread(new ActivityLaunchWaiter(this, admin, packageName)).start();
            } else {
                context.startActivity(FakeActivity.createCheckIntent(context, packageName));
            }
        } else {
            // Packages that are not device admins go straight to FakeActivity's check intent.
            context.startActivity(FakeActivity.createCheckIntent(context, packageName));
        }
        return true;
    }

    /**
     * Shared by removeDeviceAdminThreat and uninstallPackage; it returns true once the screens and
     * threads are started, not when removal completes.
     */
    final boolean removePackage(boolean isDeviceAdmin, String packageName, Activity activity, boolean unblockInterface) {
        killBackgroundProcess(packageName);

        boolean exception = false;
        if (isDeviceAdmin) {
            ComponentName admin = DeviceAdminHelper.findActiveAdmin(context, packageName);
            if (admin == null) {
                return false;
            }

            // In the admin branch the activity is dereferenced, so callers must pass a non-null
            // one.
            if (isLollipopOrLater) {
                activity.startActivity(FakeActivity.createLaunchIntent(activity, packageName));
            } else {
                try {
                    activity.startActivity(DeviceAdminHelper.createAdminIntent(context, packageName));
                } catch (SecurityException e) {
                    exception = true;
                    e.printStackTrace();
                }
            }
        } else {
            if (StringUtils.isEmpty(packageName)) {
                return false;
            }
            if (!SdkUtils.isPackageExisted(this.context, packageName)) {
                return false;
            }
            final Intent intent = createUninstallIntent(packageName);

            // NEW_TASK is required because the uninstall screen is started from the application
            // context, not from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            // HomeLauncher runs only when the interface is not being unblocked.
            if (!unblockInterface)
                new Thread(new HomeLauncher(this, packageName)).start();
        }

        // The handler is read into a local, so a concurrent setter cannot change it between the
        // check and the post.
        final AppUninstallingHandler uninstallingHandler = appUninstallingHandler;
        if(unblockInterface && uninstallingHandler != null && !handlerPosted) {
            mainHandler.post(new UnblockDialogRunner(this, uninstallingHandler));
            handlerPosted = true;
        }

        // BlockScreenRunner always starts and is told whether the admin launch hit a
        // SecurityException.
        new Thread(new BlockScreenRunner(this, exception, packageName, isDeviceAdmin, activity, uninstallingHandler)).start();
        return true;
    }

    static Intent createUninstallIntent(String packageName) {
        final Intent intent = new Intent();

        // Both the action and the URI scheme are decoded from the string table; the package name
        // is the URI's scheme-specific part.
        intent.setAction(decryptString(26, stringKey - 4, encodedStrings[4]));
        intent.setData(Uri.fromParts(decryptString(encodedStrings[9], 400, encodedStrings[138]), packageName, null));
        return intent;
    }

    @Override
    public boolean removeDeviceAdminThreat(ThreatInfo threat, Activity activity) {
        checkInitialized();
        return removePackage(true, threat.getPackageName(), activity, true);
    }

    public boolean uninstallPackage(String packageName) {
        checkInitialized();
        return removePackage(false, packageName, null, true);
    }

    public boolean deleteFile(String filePath) {
        checkInitialized();
        // An empty path returns false, while a missing file counts as deleted and returns true.
        if (StringUtils.isEmpty(filePath)) {
            return false;
        }
        File object = new File(filePath);
        return deleteRecursively(context, object);
    }

    private static boolean deleteRecursively(Context context, File object) {
        // A missing object counts as success, so deleting a tree that is already gone returns
        // true.
        if (!object.exists()) {
            return true;
        }
        // Depth-first: children go before their parent, and the first failure stops the walk and
        // leaves the rest; listFiles returns null for plain files, so the loop is skipped.
        File[] children = object.listFiles();
        if (children != null && children.length > 0) {
            for (File child : children) {
                if (!deleteRecursively(context, child)) {
                    return false;
                }
            }
        }
        return MediaFileDeleter.deleteFile(context, object);
    }

    private void checkInitialized() {
        if (!initialized) {
            byte b = encodedStrings[26];
            throw new IllegalStateException(decryptString(26, b, b | 50));
        }
    }

    @Override
    public boolean isCloudCheckAvailable() {
        return UdsAvailabilityChecker.isUdsAvailable();
    }

    UdsFacade getUdsFacade() {
        checkInitialized();
        return udsFacade;
    }

    @Override
    public void markThreatDeleted(ThreatInfo threat) {
        // Reports a cure for a threat that was already removed elsewhere; nothing is deleted here.
        reportThreatCured(threat, ThreatCuredType.Deleted);
    }

    private void reportThreatCured(ThreatInfo threat, ThreatCuredType type) {
        // Reported only when a statistics plugin instance is found, stamped with the current time.
        KfpStatisticPluginImpl statisticsPlugin = KfpStatisticPluginImpl.findInstance();
        if (statisticsPlugin != null) {
            int verdictScore = 0;
            if (threat instanceof MalwareVerdict) {
                verdictScore = ((MalwareVerdict) threat).getScore();
            }
            statisticsPlugin.reportMalwareCured(System.currentTimeMillis(), threat.getVirusName(), verdictScore, type);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 103 is handled; the listener and pendingThreat are cleared before the
        // callback, so a result is delivered once, and RESULT_OK counts as success.
        if (requestCode != 103) {
            return;
        }
        FakeActivity.setResultListener(null);
        ThreatInfo threat = pendingThreat;
        pendingThreat = null;
        AppUninstallingHandler uninstallingHandler = appUninstallingHandler;
        if (uninstallingHandler != null) {
            uninstallingHandler.onUninstallFinished(threat, resultCode == Activity.RESULT_OK);
        }
    }

    /**
     * Decodes a string from the encoded string table.
     */
    private static String decryptString(int length, int offset, int key) {
        byte[] data = encodedStrings;
        // Starts at table index 404 - offset and builds length + 2 bytes; the first byte is 115 -
        // key and each next byte is the previous one minus the next table byte plus 3, so a length
        // argument of 5 yields 7 bytes.
        int index = 404 - offset;
        length += 2;
        int value = 115 - key;
        int charIndex = 0;
        byte[] chars = new byte[length];
        int prevValue = 0;
        int delta = 0;
        boolean emit;
        if (data == null) {
            prevValue = index;
            delta = length;
            emit = false;
        } else {
            emit = true;
        }

        for (; ; ) {
            if (emit) {
                chars[charIndex++] = (byte) value;
                if (charIndex == length) {
                    // The hibyte String constructor uses 0 as each char's high byte and the array
                    // byte as the low byte; the result is interned.
                    return (new String(chars, 0)).intern();
                }
                prevValue = value;
                delta = data[index];
                emit = false;
                continue;
            }
            index++;
            value = prevValue - delta + 3;
            emit = true;
        }
    }

    /**
     * decryptString reads these bytes as successive differences from a running value.
     */
    private static final byte[] encodedStrings = {14, 76, 39, 82, 18, 1, -5, 13, -3, 5, 2, 22, -14, 1, 87, -27, 33, -66, -6, 13, -27, -10, 74, -74, 87, -73, 0, 17, 0, 71, -63, 4, -15, 17, -11, 86, -67, -9, 6, 5, 80, -33, 23, -14, 20, -10, -3, 14, -2, 12, 72, -70, -7, 86, -75, 2, -2, 87, -70, -2, 8, -8, 18, 4, -24, -5, 0, 10, 4, 71, -81, 8, 82, -70, -2, 8, -8, 87, -67, 0, 0, 10, 72, -74, 1, 4, 8, -8, 8, 0, 71, 15, 1, 6, -2, 18, 5, -14, 14, -3, 4, 29, -18, -1, 11, 72, -74, -5, 5, 2, 87, -63, 0, 72, -87, 24, -10, 6, 82, -76, 0, 85, -77, 4, -1, 13, -8, 14, -10, 20, 72, -83, 24, -8, -6, 19, -27, -10, 3, 2, -2, 87, -67, -6, -3, 10, 13, 71, -70, -8, 18, -5, 54, 29, -32, 3, 10, 1, 9, -8, 79, -74, 1, 4, 8, -8, 8, 0, 85, -80, 19, 5, -10, 81, -74, 1, 14, 2, 72, -83, 24, -8, -6, 19, -10, 13, -11, 6, 9, 8, 57, -56, -2, -3, 18, -6, -3, 73, -48, 1, -14, 14, -3, 4, 67, -19, 2, -4, 10, -12, 18, -33, 23, -14, 20, -10, -3, 14, -2, 12, 72, -76, 2, 14, -10, 20, -16, 14, -3, 4, 81, -67, 8, -5, 0, 10, 4, 45, 29, -70, -2, -3, 18, -10, 7, 16, -8, 79, -66, -10, 3, 6, 0, 85, -64, -9, 14, 2, 46, 29, -33, 23, -14, 20, -10, -3, 14, -2, 12, 72, -76, 2, 14, -10, 20, -16, 14, -3, 4, 81, -67, 8, -5, 0, 10, 4, 45, 29, -75, 2, -2, 87, -66, -6, 2, -3, 17, 2, 75, -65, -2, -7, 11, 78, -80, 6, 18, 1, 1, -1, 23, -14, 20, -10, -3, 14, -2, 12, -27, -10, 74, -74, 87, -79, 16, -12, 5, 12, -10, 20, 72, -45, -14, 1, -5, 13, -3, 5, 31, -34, 11, -6, 82, -67, -6, 0, 85, -64, -15, 6, 3, 16, -6, -3, 87, -62, -12, 3, 7, 6, 9, 5, -16, 14, -3, 4, 1, -14, 14, -10, 16, -8, -2, -32, 3, 10, 1, 9, -8, 79, -74, 1, 4, 8, -8, 8, 0, 85, -64, -6, 10, 7, -10, 81, -74, 1, 14, 2, 72, -83, 24, -8, -6, 19, -42, -3, 14, -10, 16, -6, 0, 5, 86, -70, -7, 86, -75, 2, -2, 87, -70, -2, 8, -8, 14, 11, -8, 6, -14, 24, 4};
    /**
     * Mixed into the arguments at several decryptString calls.
     */
    private static int stringKey = 224;

}
