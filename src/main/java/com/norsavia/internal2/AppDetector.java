package com.norsavia.internal2;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Static helpers that find the foreground app. An active AccessibilityWatcher is preferred,
 * otherwise ActivityManager is queried. The shared static watcher has no synchronization.
 */
public final class AppDetector {

    private static AccessibilityWatcher detector;
    private static final String TAG = AppDetector.class.getSimpleName();

    private AppDetector() {
    }

    /**
     * The watcher is created once and reused. Later calls pass their filter to start() on the same
     * watcher, which keeps the first call's context.
     */
    public static boolean isAllowed(final Context context, final AppFilter filter) {
        if (detector == null) {
            detector = new AccessibilityWatcher(context);
        }
        return detector.start(filter);
    }

    public static boolean isAllowed(final Context acontext) {
        return isAllowed(acontext, (AppFilter) null);
    }

    /**
     * Stops the watcher and drops it, so the next isAllowed builds a fresh one.
     */
    public static void release() {
        detector.stop();
        detector = null;
    }

    public static boolean isActive() {
        return detector != null && detector.isActive();
    }

    /**
     * Returns null when no foreground app can be determined.
     */
    public static TopAppInfo getTopApp(final Context context) {
        TopAppInfo topApp = null;
        if (isActive()) {
            topApp = detector.getCurrentPackage();
        } else {
            context.getApplicationContext().getPackageName();
            // API 19 and below read the top running task. Later levels scan running processes
            // instead.
            if (Build.VERSION.SDK_INT <= 19
            ) {
                topApp = topTaskInfo(context);
            } else {
                topApp = runningAppInfo(context);
            }
        }
        return topApp;
    }

    private static TopAppInfo topTaskInfo(final Context context) {
        // 0 is PackageManager.PERMISSION_GRANTED; without the permission the result is null.
        if (0 == context.checkCallingOrSelfPermission(
                new StringBuilder(decode(encoded[0x39], encoded[0x39] | 0xf, encoded[0xa] + 1)).toString().intern())
        ) {
            final ActivityManager am = (ActivityManager)
                    context.getSystemService(new StringBuilder(decode(encoded[0xc], encoded[0xc] - 5, encoded[0x13])).toString().intern());
            // Asks for a single task, the most recent one.
            final List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
            if (runningTasks != null && runningTasks.size() > 0) {
                final ActivityManager.RunningTaskInfo task = runningTasks.get(0);
                if (task != null) {
                    return new TopAppInfo(task);
                }
            }
        }
        return null;
    }

    @TargetApi(21)
    private static TopAppInfo runningAppInfo(final Context context) {
        try {
            final Field fState = ActivityManager.RunningAppProcessInfo.class.getDeclaredField(new StringBuilder(decode(encoded[0xe], encoded[0x39], encoded[0x39] | 0x2d)).toString().intern());
            final Field fId = ActivityManager.class.getDeclaredField(new StringBuilder(decode(encoded[0x10], -encoded[0xb], encoded[0x39])).toString().intern());
            // Static field, so no instance is passed.
            final int fgId = fId.getInt(null);
            ActivityManager.RunningAppProcessInfo fgApp = null;

            final ActivityManager am = (ActivityManager) context.getSystemService(new StringBuilder(decode(encoded[0xc], encoded[0xc] - 5, encoded[0x13])).toString().intern());
            final List<ActivityManager.RunningAppProcessInfo> apps = am.getRunningAppProcesses();
            if (apps == null) {
                return null;
            }
            for (final ActivityManager.RunningAppProcessInfo app : apps) {
                if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                && app.importanceReasonCode == 0) {
                    Integer state = fState.getInt(app);
                    if (state == fgId) {
                        fgApp = app;
                        break;
                    }
                }
            }
            if (fgApp != null) {
                if (fgApp.pkgList != null
                && (fgApp.pkgList.length) > 0) {
                    return new TopAppInfo(fgApp.pkgList[0]);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public static boolean isPackageInstalled(final Context ctx, final String packageName) {
        final PackageManager pm = ctx.getPackageManager();
        try {
            pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    private static final byte[] encoded = {
            (byte)66, (byte)169, (byte)255, (byte)208, (byte)255, (byte)4,

            (byte)13, (byte)255, (byte)243, (byte)1, (byte)33,
            (byte)224, (byte)20, (byte)238, (byte)16, (byte)244, (byte)11,
            (byte)243, (byte)4, (byte)7, (byte)6, (byte)55, (byte)191, (byte)12,
            (byte)244, (byte)6,

            (byte)5, (byte)247, (byte)1, (byte)11, (byte)251, (byte)2,
            (byte)65, (byte)232, (byte)3, (byte)242, (byte)246, (byte)12,
            (byte)20, (byte)239, (byte)9, (byte)249, (byte)255, (byte)240, (byte)12,
            (byte)244, (byte)14,

            (byte)246, (byte)252, (byte)255, (byte)4, (byte)13, (byte)255, (byte)243,
            (byte)1, (byte)245, (byte)13, (byte)0,
            (byte)20, (byte)238, (byte)16, (byte)231, (byte)12,
            (byte)6, (byte)0};
    private static int seed = 0x78;

    // Decodes an obfuscated string constant from encoded.
    private static String decode (int e, int f, int g){
        final int fatr = 0x1c - e;
        int fact = 0x70 - f;
        int adatr = 0x31 - g;
        final byte[] atr = new byte[fatr];
        final byte[] act = encoded;
        int atracker = 0;
        while (true) {
            atr[atracker++] = (byte) fact;
            if (atracker == fatr) {
                return new String(atr, 0);
            }
            fact = fact - act[adatr] + 1;
            adatr++;
        }
    }
}
