package com.norsavia.internal2;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;

import com.dorrarex.components.accessibility.AccessibilityHandlerType;
import com.norsavia.antivirus.impl.UdsFacade;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.sdkstatus.ComponentStatus;
import com.norsavia.taskreputation.OverlapActivityListener;
import com.norsavia.taskreputation.Verdict;

/**
 * Task reputation behind TaskReputationManager: guards activities against overlap by apps that
 * are not trusted, and gives a package's reputation from the engine's cloud reputation
 * (UdsFacade), which the antivirus holds once it is initialized. It reports its state to the
 * SDK's local status: OK once it guards an activity, Off when an activity's guard is removed.
 */
public final class TaskReputationEngine {
    private final Context context;

    public TaskReputationEngine(Context context) throws SdkLicenseViolationException {
        LicenseChecker.check();
        this.context = context.getApplicationContext();
    }

    public static void showUsageActionSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean canAccessUsageStats(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Watches the activity's window focus; the foreground app is watched through accessibility
     * where the service is on. False when the window callback cannot be replaced.
     */
    public boolean addOverlapActivityListener(Activity activity, OverlapActivityListener listener) {
        ActivityMonitor monitor = new ActivityMonitor(this, listener);
        try {
            WindowCallbackProxy.installWindowCallback(activity, monitor.visibilityListener);
        } catch (NoSuchMethodException e) {
            return false;
        }
        AppDetector.isAllowed(context);
        AccessibilityEventDispatcher.getInstance(context).subscribe(AccessibilityHandlerType.Package_Utils,
                new AccessibilityPendingListener(monitor));
        SdkCore.getInstance().getConfig().setTaskReputationStatus(ComponentStatus.OK);
        return true;
    }

    public void removeOverlapActivityListener(Activity activity) {
        WindowCallbackProxy.clearWindowCallback(activity);
        SdkCore.getInstance().getConfig().setTaskReputationStatus(ComponentStatus.Off);
    }

    /**
     * Unknown while the antivirus is not initialized or the package is not installed.
     */
    public Verdict getPackageReputation(String packageName) {
        AntivirusImpl antivirus = (AntivirusImpl) AntivirusImpl.getInstance();
        if (!antivirus.isInitialized()) {
            return Verdict.Unknown;
        }
        ApplicationInfo info;
        try {
            info = context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return Verdict.Unknown;
        }
        switch (antivirus.getUdsFacade().queryVerdict(info.sourceDir)) {
            case Trusted:
            case LocalTrustedInherited:
            case TrustedByCertificate:
                return Verdict.Trusted;
            case UnTrusted:
                return Verdict.Untrusted;
            default:
                return Verdict.Unknown;
        }
    }
}
