/*
 * Decides whether to send installed-package statistics now or set an alarm for later, and queues
 * one-off report tasks on a shared thread pool. start and reschedule run the same path. If the SDK
 * core is not initialized, the call only logs and returns. A missing AlarmReceiver or an ungranted
 * permission throws RuntimeException. A set flag F or a missing plugin ends the call quietly. If
 * more time than getLicenseVersion has passed since getLongI, a StatisticsSendTask runs at once;
 * otherwise an alarm is set. Log text, exception messages and task tags all come from decode.
 */
package com.norsavia.internal2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.norsavia.AlarmReceiver;
import com.norsavia.plugins.impl.KfpStatisticPluginImpl;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Scheduler for statistics.
 */
public final class StatisticsScheduler {

    private static final String TAG = StatisticsScheduler.class.getSimpleName();
    /**
     * The difference table walked by decode; single entries are also read to pick decode
     * arguments, so every byte matters.
     */
    private static final byte[] scrambledTable = new byte[]{
            87, -100, -83, 28, -26, -9, 81, -64, -14, 1,
            81, -82, 0, 20, -18, -82, 12, -6, -5, 10,
            9, 69, -65, -2, 70, -81, 14, -1, -1, -9,
            0, 16, -12, 14, 2, 69, -72, -4, 79, -32,
            -44, 11, -13, 4, 7, 6, 24, -19, -12, 6,
            4, 2, -13, 0, 71, -73, 12, 2, -29, -12,
            72, -76, 85, -79, -1, 4, 13, -1, -13, 1,
            84, -64, -10, 12, -16, 6, 78, -65, -2, 3,
            3, -19, 3, 15, 70, -72, -4, 6, -10, 12,
            9, -10, 4, -16, 26, -18, 12, -5, 2, 79,
            -72, -9, 84, -77, 0, -4, 85, -66, -11, 3,
            -2, 5, 8, -14, 16, 2, 57, 13, -86, 15,
            -2, 1, 77, -79, -1, 4, 13, -1, -13, 1,
            84, -75, 12, -18, 16, -12, -26, -9, 81, -76,
            13, -10, -10, 23, -16, 14, 70, -80, -3, 21,
            -16, 18, -12, -5, 12, -4, 10, 2, 69, -82,
            0, 20, -18, 14, -13, 49, -43, 12, 0, 70,
            -12, 11, -13, 4, 7, 6, 55, -65, 12, -12,
            6, 5, -9, 1, 11, -5, 2, 65, -40, 23,
            -9, 7, -25, 20, -2, 13, -7, -26, -9, 81,
            -82, -1, 19, 1, -1, -13, 1, 14, -14, 10,
            1, 77, -84, 6, 13, 4, -18, 16, 70, -82,
            0, 20, -18, -12, 11, -13, 4, 7, 6, 55,
            -65, 12, -12, 6, 5, -9, 1, 11, -5, 2,
            65, -40, 23, -9, 7, -25, 20, -2, 13, -7,
            44, -82, 12, -6, -5, 10, 9, 69, -65, -2,
            70, -67, 0, 0, -2, -4, 10, 2, 69, -72,
            -4, 79, -32, -44, 11, -13, 4, 7, 6, 24,
            -19, -12, 6, 4, 2, -13, 0, 71, -73, 12,
            2, -26, -9, 81, -64, -10, 1, 77, -64, -14,
            1, -2, 84, -82, 0, 20, -18, -26, -9, 81,
            -67, -9, -4, 84, -82, 0, 20, -18
    };
    private static int ORIGINAL_KEY = 55;
    /**
     * Shared by all report methods. A cached pool starts a new thread when none is idle, so tasks
     * may run concurrently and finish in any order.
     */
    private static final Executor executor = Executors.newCachedThreadPool();

    /**
     * Starts periodic statistics sending
     *
     * @param context Application context
     * @throws RuntimeException if the component checks fail
     */
    public static void start(Context context) {
        scheduleIfNeeded(context);
    }


    public static void reschedule(Context context) {
        scheduleIfNeeded(context);
    }

    private static void scheduleIfNeeded(Context context) {
        if (!SdkCore.getInstance().isInitialized()) {
            // Logs and returns without throwing, unlike the two component checks below.
            Log.i(TAG, decode(scrambledTable[54], 47, ORIGINAL_KEY - 1));
            return;
        }

        if (!ComponentVerifier.hasReceiver(context, AlarmReceiver.class))
            throw new RuntimeException(AlarmReceiver.class.getName() + decode(ORIGINAL_KEY & 0xec, -scrambledTable[11], scrambledTable[41]));

        final byte b = scrambledTable[13];
        if (!ComponentVerifier.hasPermission(context, decode(b, b - 3, 166))) {
            final int key = 0x3d & 0x53;
            throw new RuntimeException(decode(61, key, key | 0xca));
        }

        SettingsAccessor access = ServiceStateHolder.getInstance();

        // StatisticsSendTask sets flag F after a successful send, so once it is set this path
        // schedules neither sends nor alarms.
        if (access.isFlagF())
            return;

        final KfpStatisticPluginImpl plugin = getPlugin();

        if (plugin == null || !isAllowed())
            return;

        long millis = System.currentTimeMillis();
        // getLicenseVersion is compared against a millisecond difference, so it acts as the
        // interval in milliseconds. A gap exactly equal to it still goes to the alarm branch.
        if (millis - access.getLongI() > LicenseManager2.getInstance().getLicenseVersion()) {
            runStatisticsTask(context, plugin, access);
        } else {
            scheduleBroadcastAlarm(context, access);
        }
    }

    private static boolean isAllowed() {
        return true;
    }

    private static void scheduleBroadcastAlarm(Context context, SettingsAccessor access) {
        long now = System.currentTimeMillis();
        // Worked example: now 1000000, getLongI 400000 and interval 900000 give start 1003000,
        // elapsed 603000 and next 1903000. The alarm therefore gets 1300000, which is getLongI
        // plus the interval; the 3000 ms offset cancels out.
        long start = now + 3000;
        long elapsed = start - access.getLongI();
        long next = start + LicenseManager2.getInstance().getLicenseVersion();

        AlarmReceiver.scheduleBroadcast(context, next - elapsed, AlarmReceiver.getIntentAlarmKfpStat(context));
    }

    /**
     * @param status status code; only 0 is reported
     */
    public static void reportStatus(int status) {
        final KfpStatisticPluginImpl plugin = getPlugin();
        // Nonzero statuses and a missing plugin are dropped silently. The task name is a decoded
        // prefix followed by the status number.
        if (plugin != null && status == 0) {
            final String tag = decode(scrambledTable[202], ORIGINAL_KEY & 0xef, 193);
            final StringBuilder builder = new StringBuilder();
            final byte b = scrambledTable[12];
            executor.execute(new StatisticsStatusTask(tag, builder.append(decode(b, b, b | 0x9f)).append(status).toString(), plugin));
        }
    }

    public static void reportPackage(Context context, PackageInfo packageInfo) {
        final KfpStatisticPluginImpl plugin = getPlugin();
        if (plugin != null && isAllowed()) {
            final byte b = scrambledTable[43];
            // Runs the single-package report off the calling thread, with the package name as the
            // task name.
            executor.execute(new PackageCheckTask(decode(b, b | 0x23, scrambledTable[12]), packageInfo.packageName, context, packageInfo, plugin));
        }
    }

    private static void runStatisticsTask(Context context, KfpStatisticPluginImpl plugin, SettingsAccessor state) {
        // The name is empty because the send task gathers the full installed list itself.
        executor.execute(new StatisticsSendTask(decode(scrambledTable[20], ORIGINAL_KEY & 0xef, 287), "", context, plugin, state));
    }

    public static void reportList(String type, List<String> list) {
        final KfpStatisticPluginImpl plugin = getPlugin();
        if (plugin != null) {
            final byte b = scrambledTable[43];
            final int key = b | 0x23;
            // type is passed both as the task name and again as a later constructor argument.
            executor.execute(new StatisticsListTask(decode(b, key, key | 0x108), type, plugin, type, list));
        }
    }

    public static void reportValue(String type, int value) {
        final KfpStatisticPluginImpl plugin = getPlugin();
        if (plugin != null) {
            // Unlike reportPackage, this does not consult isAllowed; only the plugin's presence
            // gates it.
            executor.execute(new StatisticsValueTask(decode(scrambledTable[13], ORIGINAL_KEY & 0xef, 132), type, plugin, type, value));
        }
    }

    private static KfpStatisticPluginImpl getPlugin() {
        return KfpStatisticPluginImpl.findInstance();
    }

    private StatisticsScheduler() {
    }

    // Builds the string from a start value, stepping through the table differences.
    private static String decode(int lengthKey, int valueKey, int indexKey) {
        // The length is lengthKey+8, so lengthKey 0 gives 8 chars. The first char is 114-valueKey,
        // and each step subtracts the next entry, starting at indexKey+4, then adds 1.
        final int length = lengthKey + 8;
        int current = 114 - valueKey;
        int index = indexKey + 4;
        final byte[] out = new byte[length];
        final int last = length - 1;
        int pos = 0;
        while (true) {
            out[pos] = (byte) current;
            if (pos == last) {
                // Unlike the other decode methods, this one interns its result itself, so callers
                // get the canonical instance.
                return new String(out, 0).intern();
            }
            pos++;
            current = current - scrambledTable[index++] + 1;
        }
    }
}
