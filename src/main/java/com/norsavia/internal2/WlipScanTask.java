/*
 * Runs one full popularity scan on the background thread started by WlipScheduler.startScanThread.
 * It feeds a Wlips batch with the paths from WlipScheduler.collectScanPaths, then the
 * user-installed and updated system packages, then the packages recorded earlier by digest, and
 * calls finish. Whatever the outcome, it resets the settings state, schedules the next alarm and
 * releases the wake lock it was handed.
 */
package com.norsavia.internal2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.dorrarex.components.statistics.popularity.Wlips;
import com.norsavia.popularity.WlipsAppInfo;
import com.norsavia.shared.SdkUtils;
import com.evvania.ksn.locator.ServiceLocator;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

final class WlipScanTask implements Runnable {
    final Context context;
    final SettingsAccessor state;
    /**
     * Acquired by the scheduler before the thread starts. This task owns it and releases it in the
     * finally block.
     */
    final PowerManager.WakeLock wakeLock;

    WlipScanTask(Context context, SettingsAccessor state, PowerManager.WakeLock wakeLock) {
        this.context = context;
        this.state = state;
        this.wakeLock = wakeLock;
    }

    @Override
    public void run() {
        try {
            Wlips wlip = new Wlips(ServiceLocator.getInstance().getHandle());
            HashSet<String> scanPaths = WlipScheduler.collectScanPaths();
            Iterator pathIter = scanPaths.iterator();
            // Scan paths are added first, each flagged true. When they run out, the loop falls
            // through to the package passes and breaks.
            while (true) {
                String scanPath;
                if (!pathIter.hasNext()) {
                    List<PackageInfo> installedPackages = SdkUtils.getInstalledPackages(this.context, 0);
                    Iterator packageInfoIter = installedPackages.iterator();
                    PackageInfo packageInfo;
                    while (packageInfoIter.hasNext()) {
                        packageInfo = (PackageInfo) packageInfoIter.next();
                        // Non-system packages are added with false and updated system packages
                        // with true. System packages that were never updated are skipped.
                        if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                            wlip.addApplicationByName(packageInfo.applicationInfo.sourceDir, false);
                        } else if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                            wlip.addApplicationByName(packageInfo.applicationInfo.sourceDir, true);
                        }
                    }

                    // Packages recorded by PackageWlipChecker are added by digest, flagged true
                    // when they were a system or updated system app.
                    for (WlipsAppInfo appInfo : WlipsAppInfo.getAddedPackages(this.state)) {
                        wlip.addApplicationByMd52(appInfo.getApkMd5(), appInfo.getDexMd5(), appInfo.isSystemApp() || appInfo.isUpdatedSystemApp());
                    }
                    if (!wlip.finish()) {
                        Log.e(decodeText(seedValue & 0xf7, payloadBytes[6] - 1, payloadBytes[18]).intern(),
                                decodeText(payloadBytes[26] - 1, payloadBytes[6], seedValue + 1).intern());
                    }

                    // Cleared after the batch is finished, whether or not finish succeeded. An
                    // exception before this point leaves the value as it was.
                    this.state.setDataA((byte[]) null);
                    break;
                }
                scanPath = (String) pathIter.next();
                wlip.addApplicationByName(scanPath, true);
            }
        } catch (UnsatisfiedLinkError e) {
            // A missing native library is logged and swallowed only on API level 16. On other
            // levels it propagates after the finally block runs.
            if (Build.VERSION.SDK_INT != 16) {
                throw e;
            } else {
                Log.e(decodeText(seedValue & 0xf7, payloadBytes[6] - 1, payloadBytes[18]).intern(),
                        decodeText(payloadBytes[6] - 1, payloadBytes[6], payloadBytes[78]).intern());
            }
        } finally {
            // Runs on every exit from the try, including a rethrown error, so the next scan is
            // rescheduled and the wake lock released even when the scan fails.
            this.state.reset();
            WlipScheduler.scheduleAlarm(this.context, this.state);
            DeviceIdUtils.releaseWakeLock(this.wakeLock);
        }
    }
    /**
     * Mutable static used as a decodeText key for the log tag, so changing it changes that tag.
     */
    private static int seedValue = 57;
    private static final byte[] payloadBytes = {27, -110, 114, -36, 25, 6, 1, -9, -3, -70, 82, -7, -81, 81, -16, 7, -12, -70,
            53, -13, -5, 5, 1, -53, 11, -15, 31, 43, -12, 12, -5, -8, -7, -70, 18, -8, 1, -19, 51, 23, 3, -20, 17, -13,
            8, -15, 1, -6, -3, -26, 27, 3, -5, -40, 43, -2, -5, 1, -12, 19, -5, -17, 5, 25, 6, 1, -9, -3, -70, 82, -7,
            -81, 81, -16, 7, -12, -70, 81, -1, -21, 17, -13, 8, -1, -13, -8, 14};

    // Decodes an obfuscated string from payloadBytes.
    private static String decodeText(int keyA, int keyB, int keyC) {
        // Builds 55 - keyA bytes. The first is 75 - 5 * keyB, and each next one is the previous
        // plus table[keyC + 5 + k] plus 2, because index is advanced before each table read.
        int value = 75 - 5 * keyB;
        byte[] table = payloadBytes;
        int index = keyC + 4;
        int pos = 0;
        int last = 55 - keyA;
        byte[] buf = new byte[last];
        last--;
        int prev = 0;
        int delta = 0;
        int state;
        if (table == null) {
            prev = value;
            delta = index;
            state = 0x00;
        } else {
            state = 0x01;
        }
        while (true) {
            switch (state) {
                case 0x00:
                    value = prev + delta + 2;
                    state = 0x01;
                    continue;
                case 0x01:
                    index++;
                    buf[pos] = (byte) value;
                    if (pos == last)
                        return new String(buf, 0x00);
                    pos++;
                    prev = value;
                    delta = table[index];
                    state = 0x00;
                    continue;
            }
        }
    }
}
