/*
 * Decides when a periodic popularity scan runs and maintains the repeating alarm that triggers it.
 * initialize builds the single instance, whose constructor checks the manifest for AlarmReceiver
 * and a permission. For premium licences it then either starts a scan via shouldScan or schedules
 * the alarm. shouldScan compares times stored in ServiceStateHolder against LicenseManager2
 * intervals and starts a WlipScanTask thread, which reschedules the alarm when done. checkPackage
 * runs a single PackageWlipChecker inline, and collectScanPaths supplies WlipScanTask with file
 * paths.
 */
package com.norsavia.internal2;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.dorrarex.components.statistics.popularity.WlipTrustScenario;
import com.dorrarex.components.statistics.popularity.WlipVerdict;
import com.norsavia.AlarmReceiver;

import java.io.File;
import java.util.HashSet;
import java.util.regex.Pattern;

public final class WlipScheduler {
    private static final String TAG = WlipScheduler.class.getSimpleName();

    private static volatile WlipScheduler instance;

    /**
     * A second call throws IllegalStateException. If the constructor throws, instance stays null
     * and initialize can be called again.
     */
    public static void initialize(Context context, SettingsAccessor state) {
        if (instance != null) {
            throw new IllegalStateException(decodeText(payloadBytes[53], 33, 65));
        }

        instance = new WlipScheduler(context, state);
    }

    private WlipScheduler(Context context, SettingsAccessor state) {
        // Both manifest checks run before the premium check, so a missing receiver or permission
        // throws even when no scan would be scheduled.
        if (!ComponentVerifier.hasReceiver(context, AlarmReceiver.class)) {
            throw new RuntimeException(AlarmReceiver.class.getName()
                    + decodeText(payloadBytes[58], payloadBytes[26], payloadBytes[26] | 0x23));
        }

        if (!ComponentVerifier.hasPermission(context, decodeText(175, 65, -payloadBytes[11]))) {
            throw new RuntimeException(decodeText(seedValue | 0x42, 65, payloadBytes[28]));
        }

        if (!LicenseManager2.getInstance().isPremium()) {
            return;
        }

        // When shouldScan starts a scan, scheduling the alarm is left to WlipScanTask, which does
        // it in its finally block.
        if (!shouldScan(context)) {
            scheduleAlarm(context, state);
        }
    }

    /**
     * Returns true only when it has started a scan thread. Before SdkCore is initialized it logs
     * and returns false.
     */
    public static boolean shouldScan(Context context) {
        SdkCore instance = SdkCore.getInstance();
        if (!instance.isInitialized()) {
            Log.i(decodeText(202, payloadBytes[254] + 1, payloadBytes[223] + 1),
                    decodeText(65, 35, payloadBytes[26]));
            return false;
        }

        SettingsAccessor state = ServiceStateHolder.getInstance();
        LicenseManager2 manager = LicenseManager2.getInstance();
        long currentTime = System.currentTimeMillis();
        // These are the milliseconds elapsed since the times held in getLongG and getLongI. Both
        // must pass their thresholds for a scan to start.
        long timeSinceLast = currentTime - state.getLongG();
        long timeSinceLastWlips = currentTime - state.getLongI();
        long interval = manager.getExpirationMillis();
        long period = manager.getStartTime();
        // Lets a scan start slightly early. With an interval of 86,400,000 ms the threshold is
        // about 85,190,400 ms, roughly 20 minutes short of the full interval.
        double intervalMultiplier = 0.9859999995678663;
        if (timeSinceLast >= interval * intervalMultiplier && timeSinceLastWlips > period * intervalMultiplier) {
            state.setLongF(currentTime);
            state.reset();
            startScanThread(context, state);
            return true;
        }

        // A negative difference means the stored time is ahead of the clock. The time is set to
        // now, the state is reset, and no scan starts.
        if (timeSinceLast < 0) {
            state.setLongF(currentTime);
            state.reset();
        }

        return false;
    }

    /**
     * The wake lock is handed to WlipScanTask, which releases it. The thread runs at minimum
     * priority.
     */
    private static void startScanThread(Context context, final SettingsAccessor state) {
        final PowerManager.WakeLock wakeLock = DeviceIdUtils.acquireWakeLock(context,
                decodeText(143, payloadBytes[33], payloadBytes[128] - 1));
        Runnable runnable = new WlipScanTask(context, state, wakeLock);
        Thread thread = new Thread(runnable);
        thread.setName(decodeText(167, -payloadBytes[11], payloadBytes[72]));
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    static void scheduleAlarm(Context context, SettingsAccessor state) {
        long currentTime = System.currentTimeMillis();
        long gapAfterInit = 2000;
        long targetTime = currentTime + gapAfterInit;
        // timeToGo is the time elapsed since getLongG, measured from a point two seconds ahead,
        // and it is clamped to the range 0..repeatInterval.
        long timeToGo = targetTime - state.getLongG();
        long repeatInterval = LicenseManager2.getInstance().getExpirationMillis();
        long initialDelay;
        if (timeToGo < 0) {
            initialDelay = 0;
        } else if (timeToGo > repeatInterval) {
            initialDelay = repeatInterval;
        } else {
            initialDelay = timeToGo;
        }

        // In the unclamped case this equals getLongG + repeatInterval. For example, with getLongG
        // 1,000,000 ms ago and an interval of 3,600,000, the alarm fires in 2,600,000 ms. If more
        // than one interval has passed, it fires two seconds from now. If getLongG is in the
        // future, it fires one interval after that two-second mark.
        long scheduledTime = targetTime + repeatInterval - initialDelay;

        AlarmReceiver.scheduleRepeatingBroadcast(
                context,
                scheduledTime,
                repeatInterval,
                AlarmReceiver.getIntentAlarmPopularity(context)
        );
    }

    /**
     * Runs the checker synchronously on the caller's thread. It only runs when more than
     * getValidityDays() ms (the package check interval) have passed since getLongI().
     */
    public static void checkPackage(Context context, String packageName, WlipVerdict verdict, WlipTrustScenario scenario) {
        // Uses the getValidityDays value directly as milliseconds against the time since getLongI.
        // An elapsed time exactly equal to it does not run the check.
        SettingsAccessor settings = ServiceStateHolder.getInstance();
        long lastCheckTime = System.currentTimeMillis() - settings.getLongI();
        long checkDelay = LicenseManager2.getInstance().getValidityDays();
        if (lastCheckTime > checkDelay) {
            PackageWlipChecker checker = new PackageWlipChecker(context, ServiceStateHolder.getInstance(), packageName, verdict, scenario);
            checker.run();
        }
    }

    /**
     * Returns paths whose last name component matches the decoded pattern, searched to depth 2
     * under one root and, from KitKat on, under a second root. The HashSet removes duplicates
     * found from both roots.
     */
    static HashSet<String> collectScanPaths() {
        String pathPatternStr = decodeText(290, payloadBytes[8], -payloadBytes[21]);
        Pattern pathPattern = Pattern.compile(pathPatternStr);
        HashSet<String> result = new HashSet<>();

        String rootDirPath = decodeText(payloadBytes[2], -payloadBytes[54], payloadBytes[36]);
        collectMatchingFiles(rootDirPath, pathPattern, 0, 2, result);

        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
            String dirPath = decodeText(207, -payloadBytes[54], payloadBytes[197]);
            collectMatchingFiles(dirPath, pathPattern, 0, 2, result);
        }

        return result;
    }
    /**
     * Mutable static used as a decodeText key for the constructor's permission error message.
     */
    private static int seedValue = 156;
    /**
     * Difference table for decodeText. Each call picks its run of entries through keyA.
     */
    private static final byte[] payloadBytes = {104, 53, -1, -97, -69, -7, 5, -2, 14, -9, 61, -51, -16, -1, -44,
            -7, 12, 3, -4, -22, 88, -74, -6, 4, -12, 14, 0, -84, 10, -8, -7, 8, 7, 67, -67, -4, 68, -83, 12, -3, -3,
            -11, -2, 14, -14, 12, 0, 67, -74, -6, 77, -34, -46, 9, -15, 2, 5, 4, 22, -21, -14, 4, 2, 0, -15, -2, 69,
            -75, 10, 0, -31, -14, 70, -78, 83, -81, -3, 2, 11, -3, -15, -1, 82, -66, -12, 10, -18, 4, 76, -67, -4, 1, 1,
            -21, 1, 13, 68, -74, -6, 4, -12, 10, 7, -12, 2, -18, 24, -20, 10, -7, 0, 77, -74, -11, 82, -79, -2, -6, 83,
            -68, -13, 1, -4, 3, 6, -16, 14, 0, 55, 11, -88, 13, -4, -1, 75, -81, -3, 2, 11, -3, -15, -1, 82, -77, 10,
            -20, 14, -14, -13, 1, 62, -62, 9, -22, 2, 14, -8, 60, -67, 0, -2, -6, 8, 10, -18, 8, -12, -6, 25, -22, 18,
            -7, -19, -10, 9, 12, -22, 2, -8, -4, -14, 9, -15, 2, 5, 4, 53, -67, 10, -14, 4, 3, -11, -1, 9, -7, 0, 63,
            -42, 21, -11, 5, -27, 18, -4, 11, -9, 9, -22, 2, 14, -8, -69, -7, 5, -2, 14, -9, 61, -66, -3, 8, -14, 72,
            -53, -16, -1, -14, 9, -15, 2, 5, 4, 53, -67, 10, -14, 4, 3, -11, -1, 9, -7, 0, 63, -42, 21, -11, 5, -27, 18,
            -4, 11, -9, 42, -84, 10, -8, -7, 8, 7, 67, -67, -4, 68, -69, -2, -2, -4, -6, 8, 0, 67, -74, -6, 77, -34,
            -46, 9, -15, 2, 5, 4, 22, -21, -14, 4, 2, 0, -15, -2, 69, -75, 10, 0, 3, -56, -16, 4};

    // Decodes an obfuscated string from payloadBytes.
    private static String decodeText(int keyA, int keyB, int keyC) {
        int pos = 0;
        byte[] table = payloadBytes;
        // Builds 79 - keyC bytes. The first is keyB + 32, and each next one is the previous minus
        // table[keyA + 5 + k] minus 1. The result is interned.
        int value = keyB + 32;
        int index = keyA + 4;
        int length = 79 - keyC;
        byte[] buf = new byte[length];
        int prev = 0;
        int delta = 0;
        int state;
        if (table == null) {
            prev = length;
            delta = index;
            state = 0x00;
        } else {
            state = 0x01;
        }
        while (true) {
            switch (state) {
                case 0x00:
                    value = prev + -delta - 1;
                    state = 0x01;
                    continue;
                case 0x01:
                    index++;
                    buf[pos++] = (byte) value;
                    if (pos == length)
                        return new String(buf, 0x00).intern();
                    prev = value;
                    delta = table[index];
                    state = 0x00;
                    continue;
            }
        }
    }

    /**
     * Tests fileName itself and, while curDepth is below maxDepth, recurses into a directory's
     * children. With 0 and 2, the root, its children and its grandchildren are tested, but the
     * grandchildren are not listed. Matches may be files or directories, and the root is added in
     * the form the caller passed.
     */
    private static void collectMatchingFiles(String fileName, Pattern pattern, int curDepth, int maxDepth,
                                             HashSet<String> results) {
        File folder = new File(fileName);
        if (!folder.exists()) {
            return;
        }

        boolean isLibFolder = pattern.matcher(folder.getName()).matches();
        if (isLibFolder) {
            results.add(fileName);
        }

        if (maxDepth > curDepth && folder.isDirectory()) {
            File[] subFolders = folder.listFiles();
            // listFiles() returns null for unreadable directories
            if (subFolders == null) {
                return;
            }
            for (File subFolder : subFolders) {
                collectMatchingFiles(subFolder.getAbsolutePath(), pattern, curDepth + 1, maxDepth, results);
            }
        }
    }
}
