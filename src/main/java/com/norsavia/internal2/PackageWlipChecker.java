/*
 * Reports one installed package to the Wlip popularity service and records its digests locally.
 * run looks up the package, asks Wlips for digests of its APK and dex code, and sends them with
 * the verdict and scenario given at construction. It then stores the digests, with the package's
 * system flags, through WlipsAppInfo in the shared SettingsAccessor. WlipScheduler.checkPackage
 * runs it directly on the caller's thread.
 */
package com.norsavia.internal2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dorrarex.components.statistics.popularity.Wlip;
import com.dorrarex.components.statistics.popularity.WlipTrustScenario;
import com.dorrarex.components.statistics.popularity.WlipVerdict;
import com.dorrarex.components.statistics.popularity.Wlips;
import com.norsavia.popularity.WlipsAppInfo;
import com.evvania.ksn.locator.ServiceLocator;

public class PackageWlipChecker implements Runnable {
    private final Context context;
    private final SettingsAccessor state;
    private final String packageName;
    private final WlipVerdict verdict;
    private final WlipTrustScenario scenario;

    private static final String TAG = PackageWlipChecker.class.getSimpleName();

    public PackageWlipChecker(Context context, SettingsAccessor state, String packageName, WlipVerdict verdict, WlipTrustScenario scenario) {
        this.context = context;
        this.state = state;
        this.packageName = packageName;
        this.verdict = verdict;
        this.scenario = scenario;
    }

    /**
     * Does nothing when either digest is null or the package cannot be found. A failed send is not
     * retried and does not stop the package from being recorded.
     */
    @Override
    public void run() {
        PackageInfo packageInfo = null;
        try {
            PackageManager packageManager = this.context.getPackageManager();
            packageInfo = packageManager.getPackageInfo(this.packageName, PackageManager.GET_SIGNATURES);
            String apkPath = packageInfo.applicationInfo.sourceDir;
            byte[] apkMd5 = Wlips.getApkMd5(apkPath);
            byte[] dexMd5 = Wlips.getDexMd5(apkPath);

            if (apkMd5 != null && dexMd5 != null) {
                // A new Wlip is created on each run from the ServiceLocator handle, and only a
                // successful send is logged.
                Wlip wlip = new Wlip(ServiceLocator.getInstance().getHandle());
                if (wlip.sendPopularity(this.context, packageInfo, apkMd5, dexMd5, this.verdict, this.scenario)) {
                    Log.d(decodeText(payloadBytes[2] + 1, -payloadBytes[2], -payloadBytes[2] - 1).intern(),
                            TAG + decodeText(-payloadBytes[2], -payloadBytes[2] - 1, -payloadBytes[2]).intern());
                }

                // selfApk is true for any system app, and selfApkUpdated only for a system app
                // that has been updated. Both come from the flags of the installed
                // ApplicationInfo.
                boolean selfApk = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                boolean selfApkUpdated = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
                WlipsAppInfo.addPackage(this.state, apkMd5, dexMd5, selfApk, selfApkUpdated);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }
    private static int seedValue = 114;
    /**
     * Difference table read by decodeText, starting at an index set by keyB.
     */
    private static final byte[] payloadBytes = {66, -87, -1, -48, 36, 5, 29, 41, 19, -29, 37, 29, 19, 57,
            43, -57, 40, 17, 20};

    // Decodes an obfuscated string from payloadBytes.
    private static String decodeText(int keyA, int keyB, int keyC) {
        // Builds 5 * keyC + 6 bytes. The first is 75 - 43 * keyA, and each next one is the
        // previous minus table[9 - 5 * keyB + k] plus 26. The result is not interned here, so
        // callers intern it.
        int index = 9 - 5 * keyB;
        int pos = 0;
        int value = 75 - 43 * keyA;
        int length = 5 * keyC;
        length += 6;
        byte[] table = payloadBytes;
        byte[] buf = new byte[length];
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
                    index++;
                    value = prev + -delta + 26;
                    state = 0x01;
                    continue;
                case 0x01:
                    buf[pos++] = (byte) value;
                    if (pos == length)
                        return new String(buf, 0x00);
                    prev = value;
                    delta = table[index];
                    state = 0x00;
                    continue;
            }
        }
    }
}
