package com.norsavia;

import android.content.Context;

import com.dorrarex.components.utils.annotations.PublicAPI;
import com.norsavia.accessibility.Accessibility;
import com.norsavia.antispam.CallFilterControl;
import com.norsavia.antispam.CustomFilter;
import com.norsavia.antivirus.Antivirus;
import com.norsavia.internal2.AntivirusImpl;
import com.norsavia.internal2.CallFilterControlImpl;
import com.norsavia.internal2.LicenseHolder;
import com.norsavia.internal2.SdkCore;
import com.norsavia.internal2.SdkInitListener;
import com.norsavia.internal2.SecurityChecker;
import com.norsavia.internal2.SecuritySettings;
import com.norsavia.internal2.ApkSignatureVerifier;
import com.norsavia.internal2.WebFilterControlFactoryImpl;
import com.norsavia.license.SdkLicense;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.notificationsaccess.NotificationAccess;
import com.norsavia.plugins.PluginManager;
import com.norsavia.sdkstatus.SdkLocalStatus;
import com.norsavia.shared.iface.KavError;
import com.norsavia.shared.iface.ServiceStateStorage;
import com.norsavia.webfilter.WebFilterControlFactory;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;

/**
 * The SDK's entry point for the host: it starts the SDK and hands out the parts that have no other
 * way in. Most components are created by the host directly once the SDK is started.
 */
@PublicAPI
public final class NorsaVia {

    private NorsaVia() {
    }

    /**
     * Starts the SDK with its native libraries loaded from the system's library path.
     *
     * @param context the host's application context
     * @param dataDir the directory of the SDK's bases and data
     * @param storage where the SDK keeps its settings
     * @throws IOException if the data directory cannot be prepared
     */
    public static void init(Context context, File dataDir, ServiceStateStorage storage) throws IOException {
        init(context, dataDir, storage, 0, null);
    }

    /**
     * Starts the SDK.
     *
     * @param libraryDir the directory of the native libraries, or null for the system's library path
     */
    public static void init(Context context, File dataDir, ServiceStateStorage storage, int flags,
                            String libraryDir) throws IOException {
        SdkCore.getInstance().init(context, dataDir, storage, flags, libraryDir);
    }

    public static boolean isInitialized() {
        return SdkCore.getInstance().isInitialized();
    }

    /** The listener is told of the start's events, on the thread that starts the SDK. */
    public static void addInitListener(SdkInitListener listener) {
        SdkCore.getInstance().addInitListener(listener);
    }

    /** The data directory given to init. */
    public static File getPathToBases() {
        return SdkCore.getInstance().getDataDir2();
    }

    public static SdkLocalStatus getLocalSdkStatus() {
        return SdkCore.getInstance().getConfig();
    }

    public static PluginManager getPluginManager() {
        return SdkCore.getInstance().getPluginManager();
    }

    public static SdkLicense getLicense() {
        return LicenseHolder.getLicense();
    }

    public static Antivirus getAntivirus() {
        return AntivirusImpl.getInstance();
    }

    public static void setProtectionEnabled(boolean enable) {
        SdkCore.getInstance().setProtectionEnabled(enable);
    }

    public static boolean isProtectionEnabled() {
        return SdkCore.getInstance().isProtectionEnabled();
    }

    public static Accessibility getAccessibility() {
        return SdkCore.getInstance().getAccessibility();
    }

    public static NotificationAccess getNotificationAccess() {
        return SdkCore.getInstance().getNotificationAccess();
    }

    public static void setProxyAuthListener(ProxyAuthRequestListener listener) {
        SdkCore.getInstance().setProxyAuthListener(listener);
    }

    public static void setProxyData(String login, String password) {
        SdkCore.getInstance().setProxyData(login, password);
    }

    /**
     * The call and SMS filter, with its lists and settings kept in the host's storage.
     *
     * @param customFilter told of each decision; decides the events on no list in mode 3
     * @throws SdkLicenseViolationException while no valid licence is held
     */
    public static CallFilterControl getCallFilterControl(ServiceStateStorage storage, CustomFilter customFilter,
                                                         Context context) throws SdkLicenseViolationException {
        return new CallFilterControlImpl(storage, customFilter, context);
    }

    /** The factory of the web filter's controller. */
    public static WebFilterControlFactory getWebFilterControlFactory() {
        return new WebFilterControlFactoryImpl();
    }

    /**
     * Checks the running app's own package: all its entries must carry the same certificates,
     * and one of its signing certificates must equal the given one.
     *
     * @return {@link KavError#KAV_OK}, {@link KavError#KAV_PROTECTION_INTEGRITY_CHECK_FAILED} or
     *         {@link KavError#KAV_PROTECTION_CERTIFICATE_NOT_MATCH}
     */
    public static int checkAppSignature(Context context, X509Certificate certificate) {
        return new ApkSignatureVerifier(context).checkSignature(certificate);
    }

    /** The checker of the device's security-relevant system settings. */
    public static SecurityChecker getSecurityChecker(Context context) {
        return SecuritySettings.createChecker(context);
    }
}
