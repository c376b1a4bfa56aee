/*
 * Process-wide SDK entry point, reached through a lazily created singleton. One ordered init call
 * brings up native libraries, settings, licensing, the service locator, the scanning engine,
 * networking and plugins, then marks the core initialized and notifies listeners. Configuration
 * that depends on a valid license runs through applyConfig at most once. After init, protection
 * can be switched on or off, which persists a settings flag and starts or stops the background
 * service, watchdog and alarms. When the license enables reporting, this instance also becomes the
 * default uncaught exception handler.
 */
package com.norsavia.internal2;

import android.content.Context;

import com.dorrarex.components.financialcategorizer.FinancialCategorizer;
import com.dorrarex.components.watchdog.WatchDog;
import com.norsavia.AlarmReceiver;
import com.norsavia.ProxyAuthRequestListener;
import com.norsavia.SdkInitEvent;
import com.norsavia.SdkService;
import com.norsavia.accessibility.Accessibility;
import com.norsavia.antivirus.impl.EngineStarter;
import com.norsavia.healthcare.UncaughtExceptionHandlerImpl;
import com.norsavia.impl.NetworkStateNotifier;
import com.norsavia.impl.ProxyAuth;
import com.norsavia.notificationsaccess.NotificationAccess;
import com.norsavia.p2p.P2PSender;
import com.norsavia.plugins.PluginManager;
import com.norsavia.plugins.impl.PluginManagerImpl;
import com.norsavia.sdkstatus.SdkStatus;
import com.norsavia.shared.SdkUtils;
import com.norsavia.shared.iface.ServiceStateStorage;
import com.norsavia.updater.TargetInfoHelper;
import com.evvania.ksn.locator.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SdkCore extends UncaughtExceptionHandlerImpl {

    private static final String TAG = SdkCore.class.getSimpleName();

    /**
     * Static and volatile so the native engine starts once per process across init calls; it is
     * cleared when the singleton is first created.
     */
    private static volatile boolean engineStarted = false;

    private Context context = null;

    private File dataDir;

    /**
     * Set only after every applyConfig step finishes, so a call that throws midway leaves it false
     * and the next call repeats every step.
     */
    private boolean configApplied = false;

    /**
     * When non-null, this name replaces the license's product name when the service locator is
     * initialized.
     */
    private String overrideName;

    /**
     * Becomes true near the end of init, after plugins run and before NativeInited is dispatched
     * and config is applied. Accessors that need init check it.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    private final ProxyAuth proxyAuth = new ProxyAuth();

    private final LocalStatusStore configStore = new LocalStatusStore();

    /**
     * Plain list with no locking. Events are dispatched only from init, so a listener added after
     * init never sees NativeInited.
     */
    private final List<SdkInitListener> listeners = new ArrayList<>();

    private WifiSyncTrigger p2pController;

    private NetworkStateNotifier networkNotifier;

    private NetworkMonitor deviceInfo;

    private Accessibility accessibility;

    private NotificationAccess notificationAccess;

    private void dispatchInitEvent(SdkInitEvent event) {
        for (SdkInitListener listener : listeners) {
            listener.onInitEvent(event);
        }
    }

    public void addInitListener(SdkInitListener listener) {
        listeners.add(listener);
    }

    public String getServerAddress() {
        return ServiceStateHolder.getInstance().getTextC();
    }

    public String getInstallId() {
        return InstallIdStore.getInstallId(context);
    }

    public boolean isInitialized() {
        return initialized.get();
    }

    private static volatile SdkCore instance;

    public static SdkCore getInstance() {
        // Double-checked locking; the volatile field makes the constructed instance visible to
        // other threads that skip the lock.
        if (instance == null) {
            synchronized (SdkCore.class) {
                if (instance == null) {
                    instance = new SdkCore();
                    engineStarted = false;
                }
            }
        }
        return instance;
    }

    public Accessibility getAccessibility() {
        // Callers must finish init first. The controller is then created on first use and reused.
        if (!isInitialized())
            throw new IllegalStateException(decode(51,-stringTable2[120],-stringTable2[64]));
        if (accessibility == null)
            accessibility = new AccessibilityController(context);
        return accessibility;
    }

    public NotificationAccess getNotificationAccess() {
        if (!isInitialized())
            throw new IllegalStateException(decode(51,-stringTable2[120],-stringTable2[64]));
        if (notificationAccess == null)
            notificationAccess = new NotificationAccessImpl(context);
        return notificationAccess;
    }

    public void init(Context context, File dataDir, ServiceStateStorage storage, int flags, String libraryDir)
            throws IOException {
        this.context = context;
        this.dataDir = dataDir;
        String absolutePath = dataDir.getAbsolutePath();
        // The native loader is set before initLogging, which loads libraries through it.
        NativeLoaderHolder.initLoader(libraryDir);
        initLogging();
        // The storage must be installed before getInstance is used on the next line.
        ServiceStateHolder.init(storage);
        boolean changed = false;
        SettingsAccessor settings = ServiceStateHolder.getInstance();
        // An empty server address is filled from the product override if present, otherwise from
        // the cached device id.
        if (StringUtils.isEmpty(settings.getTextC())) {
            String preset = ProductInfo.getOverrideValue();
            settings.setTextC(preset == null ? DeviceIdUtils.getCachedDeviceId(this.context) : preset);
            changed = true;
        }
        new StorageInitializer().init(context, flags, dataDir.getAbsolutePath());
        // An unset or future install time is replaced by the current time.
        if (settings.getLongI() == 0L || settings.getLongI() > System.currentTimeMillis()) {
            settings.setLongH(System.currentTimeMillis());
            changed = true;
        }
        // reset runs at most once, and only if either value above was changed.
        if (changed) {
            settings.reset();
        }
        LicenseManager2.initialize(absolutePath);
        deviceInfo = new NetworkMonitor(context);
        String proxyHost = deviceInfo.getNetworkName();
        int proxyPort = deviceInfo.getNetworkValue();
        // A placeholder proxy host is treated as no proxy: empty host and port 0.
        if (NetworkMonitor.isPlaceholder(proxyHost)) {
            proxyHost = "";
            proxyPort = 0;
        }
        String name;
        if (overrideName != null) {
            name = overrideName;
        } else {
            name = LicenseManager2.getInstance().getProductName();
        }
        // A null host is passed on as an empty string.
        ServiceLocator.initialize(context, absolutePath, name, ProductInfo.getName(), ProductInfo.getCode(),
                proxyHost == null ? "" : proxyHost, proxyPort, false, ServiceLocatorOptions.getDefault());
        // Wired after ServiceLocator.initialize, because it hands over the locator's singleton.
        deviceInfo.setListener(ServiceLocator.getInstance());
        if (LicenseManager2.getInstance().isReportingEnabled()) {
            // The previous default handler is saved before this instance replaces it.
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
        // Skipped on repeat init calls in the same process, because engineStarted stays true.
        if (!engineStarted) {
            SdkUtils.killParasiteProcesses();
            AppPaths paths = new AppPaths(context);
            new EngineStarter()
                    .start(paths.getNativeLibraryDir(), paths.getFilesPath(),
                    ServiceLocator.getInstance().getHandle());
            engineStarted = true;
        }
        LicenseHolder.init(context, dataDir, ServiceStateHolder.getInstance());
        ComponentInitializer.init(this.context);
        // Depends on the service locator's system settings, so it must follow
        // ServiceLocator.initialize.
        FinancialCategorizer.init(ServiceLocator.getInstance().getSystemSettings().getDataDir());
        FinancialCategorizer.getInstance().load();
        networkNotifier = NetworkStateNotifier.create(this.context);
        p2pController = new WifiSyncTrigger(new P2PSender(), networkNotifier);
        PluginManagerImpl pluginManager = PluginManagerImpl.initialize(this.context);
        pluginManager.loadPlugins();
        pluginManager.runPlugins();
        AutoStartPolicy.init(context);
        // Set before dispatch and applyConfig so listeners and config steps see an initialized
        // core.
        initialized.set(true);
        dispatchInitEvent(SdkInitEvent.NativeInited);
        // During init, config is applied only when the license is valid.
        if (LicenseHolder.getLicense().isValid()) {
            applyConfig(ServiceStateHolder.getInstance());
        }
        // The service starts only when auto-start is permitted and the protection flag is already
        // set.
        if (AutoStartPolicy.isAutoStartAllowed(context) && ServiceStateHolder.getInstance().isFlagD()) {
            SdkService.start(context);
        }
        TargetInfoHelper.updateHeurTargeted();
    }

    /**
     * Not synchronized; the configApplied flag is the only guard.
     */
    public void applyConfig(SettingsAccessor settings) {
        if (!configApplied) {
            BackgroundTasks.init(context);
            ScanComponents.init();
            LicenseManager2 sdkSettings = LicenseManager2.getInstance();
            if (sdkSettings.isEnabled()) {
                TaskScheduler.schedule(context, settings);
            }
            // Health reporting is scheduled only when reporting is enabled and protection is on.
            if (sdkSettings.isReportingEnabled() && settings.isFlagD()) {
                HealthcareScheduler.getInstance(context, settings);
            }
            SyncComponents.start(context);
            configApplied = true;
        }
    }

    private void initLogging() {
        LibraryLoader loader = NativeLoaderHolder.getLoader();
        // The three native libraries load in a fixed order before the loggers start.
        loader.loadLibrary(decode(60,stringTable2[11],stringTable2[23]));
        loader.loadLibrary(decode(stringTable2[87],52,stringTable2[44]));
        loader.loadLibrary(decode(61,stringTable2[17],stringTable2[11]));

        SdkUtils.initLoggers("", "");
    }

    public Context getContext() {
        return context;
    }

    public SdkStatus getStatus() {
        // A new status object is built on every call.
        return new HealthcareSdkStatus();
    }


    public LocalStatusStore getConfig() {
        return configStore;
    }

    public static String getSdkName() {
        return decode(63,235&0x3f,-stringTable2[116]);
    }

    public static String getProductName() {
        return decode(52,1006&cipherKey,stringTable2[65]);
    }

    public ProxyAuthData getProxyAuthData2() {
        // Reads through getInstance() rather than this object's proxyAuth field.
        return SdkCore.getInstance().getProxyAuth().getProxyAuthData();
    }

    public void setProxyAuthListener(ProxyAuthRequestListener listener) {
        proxyAuth.setAuthListener(listener);
    }

    public void setProxyData(String login, String password) {
        proxyAuth.setProxyData(login, password);
    }

    public void setProtectionEnabled(boolean enable) {
        // isProtectionEnabled throws before init, so this method also needs init. Requesting the
        // current state returns at once without touching settings or services.
        if (isProtectionEnabled() == enable)
            return;

        final SettingsAccessor settings = ServiceStateHolder.getInstance();
        // The flag is stored before services react, so the setting reflects the request even if a
        // start or stop step throws.
        settings.setFlagD(enable);
        settings.reset();

        Context context = getContext();

        if (enable) {
            SdkService.start(context);
            AppPaths paths = new AppPaths(context);
            // The watchdog receives the native library directory and two names from AppPaths.
            WatchDog.start2(getContext(),
                    paths.getNativeLibraryDir(),
                    paths.getSecondaryLibraryName(),
                    paths.getAuxiliaryName());
            HealthcareScheduler.getInstance(context, settings);
        } else {
            // Disabling stops the service, the watchdog and the alarms through AlarmReceiver;
            // HealthcareScheduler is not called on this path.
            SdkService.stop(context);
            WatchDog.stop();
            AlarmReceiver.stopAlarms(context);
        }
    }

    public boolean isProtectionEnabled() {
        if (!initialized.get())
            throw new IllegalStateException(decode(stringTable2[44],stringTable2[68],stringTable2[65]));
        return ServiceStateHolder.getInstance().isFlagD();
    }


    /**
     * Null until init runs.
     */
    public File getDataDir2() {return dataDir;}

    public ProxyAuth getProxyAuth() {
        return proxyAuth;
    }

    public PluginManager getPluginManager() {
        return PluginManagerImpl.getInstance();
    }

    private static final byte stringTable2[] = {31, -50, 94, -112, -18, -3, 14, -23, 11, -16, -7, 10, 3, -5, -17, -10, -10, -1, -4, 5, 10, -23, 8, 4, -20, 10, -2, 12, -10, 40, -76, -13, 80, -81, -4, -8, 81, -76, -8, 2, -14, 8, 5, -14, 0, -20, 18, -2, 3, -6, -2, -1, -5, -1, -9, -5, 0, -4, 10, -25, -3, 9, 2, -25, -24, 32, -20, -10, 58, -62, -8, 2, -14, 30, -17, -8, -2, 58, -4, 6, -80, -11, -1, -4, 81, -69, -6, 66, -70, -1, -14, -3, 4, -2, 65, -69, -6, -4, -12, -6, 10, 66, -70, -1, -14, -3, 0, -8, 4, 68, -76, -13, 29, -20, -10, 39, -55, -2, 2, 26, -22, -17, -4, 16, -20, -5, 44, -44, 10, -4, -13, 4, -2, 57, -4, -4, -22, 15, -37, 10, -10, -6, 4, 3, 9, 12, -10, -23, 27, -48, 7, -17, 0, 3, 2};
    /**
     * Masked with a constant in getProductName to form one decode argument.
     */
    private static int cipherKey = 147;

    // Rebuilds an encoded string from the byte table.
    private static String decode(int lengthKey, int offset, int seed) {
        // Produces 73 − lengthKey bytes (lengthKey 70 gives 3), starting at 107 − seed. Index and
        // offset are advanced before each store, so the first delta comes from table index offset
        // + 5. Each later byte is the previous one minus that delta minus 3, and the result is
        // interned.
        int index = -1;
        int value = 107 - seed;
        int last = 73 - lengthKey;
        byte[] table = stringTable2;
        offset += 4;
        byte[] result = new byte[last];
        last--;
        int previous = 0;
        int delta = 0;
        int emit;
        if (table == null) {
            previous = value;
            delta = last;
            emit = 0;
        } else {
            emit = 1;
        }
        while (true) {
            if (emit != 0) {
                index++;
                offset++;
                result[index] = (byte) value;
                if (index == last) {
                    return new String(result, 0).intern();
                }
                previous = value;
                delta = table[offset];
                emit = 0;
                continue;
            }
            value = previous + -delta - 3;
            emit = 1;
        }
    }
}
