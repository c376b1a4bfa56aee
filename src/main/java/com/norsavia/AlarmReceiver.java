package com.norsavia;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorrarex.components.utils.annotations.NotObfuscated;
import com.norsavia.internal2.ComponentVerifier;
import com.norsavia.internal2.HealthcareScheduler;
import com.norsavia.internal2.MarkerFile;
import com.norsavia.internal2.ServiceStateHolder;
import com.norsavia.internal2.StatisticsScheduler;
import com.norsavia.internal2.UdsCleanupScheduler;
import com.norsavia.internal2.WlipScheduler;

/**
 * Broadcast receiver used to process alarm actions.
 */
@NotObfuscated
public class AlarmReceiver extends BroadcastReceiver {

    private static final byte[] ENCODED_BYTES = { 44,47,-126,-90,-13,1,62,-62,9,-22,2,14,-8,60,-20,-3,-18,10,-7,0,-18,29,-12,10,-18,4,-19,11,13,-14,-5,12,5,-3,-27,12,12,-15,-2,18,-18,-3,-13,1,62,-62,9,-22,2,14,-8,60,-20,-3,-18,10,-7,0,-18,29,-12,10,-18,4,-19,18,2,5,-3,-10,-6,13,-27,27,-6,2,1,-9,-13,1,62,-62,9,-22,2,14,-8,60,-20,-3,-18,10,-7,0,-18,29,-12,10,-18,4,-19,14,0,-2,-6,8,10,-18,8,-12,-6,-13,1,62,-62,9,-22,2,14,-8,60,-20,-3,-18,10,-7,0,-18,29,-12,10,-18,4,-19,9,16,-16,-13,27,-10,6,3,-14,-8,4,-13,1,62,-62,9,-22,2,14,-8,60,-20,-3,-18,10,-7,0,-18,29,-12,10,-18,4,-19,19,4,-11,-16,11,-2,18,-20,-13,1,62,-62,9,-22,2,14,-8,60,-20,-3,-18,10,-7,0,-18,29,-12,10,-18,4,-19,22,2,3,-12,-9,11,4,1,-18,12,-12,10,-18,4};
    private static int KEY_MASK = 89;

    private static final String TAG = AlarmReceiver.class.getSimpleName();

    /**
     * stopAlarms cancels exactly these six actions. A new action must be added here as well as to
     * onReceive and its intent factory.
     */
    private static final String[] ACTIONS = {
            decode(171, ENCODED_BYTES[5], ENCODED_BYTES[32]),
            decode(KEY_MASK & 0x01EF, ENCODED_BYTES[5], ENCODED_BYTES[32]),
            decode((-ENCODED_BYTES[5]), ENCODED_BYTES[5], ENCODED_BYTES[19]),
            decode(37, ENCODED_BYTES[5], ENCODED_BYTES[10]),
            decode(106, ENCODED_BYTES[5], ENCODED_BYTES[25]),
            decode(140, ENCODED_BYTES[5], (-ENCODED_BYTES[18]))
    };


    @Override
    public void onReceive(Context context, Intent intent) {
        // The SDK service is started for every broadcast, including unrecognised actions, before
        // dispatch.
        final String action = intent.getAction();
        if (ComponentVerifier.hasSdkService(context)) {
            SdkService.start(context);
        }

        // Actions are compared with equals, so a null action matches no branch.
        if (decode(KEY_MASK & 0x01EF, ENCODED_BYTES[5], ENCODED_BYTES[32]).equals(action)) {
            WlipScheduler.shouldScan(context);
        } else if (decode(171, ENCODED_BYTES[5], ENCODED_BYTES[32]).equals(action)) {
            HealthcareScheduler.startHealthcare(context);
        } else if (decode((-ENCODED_BYTES[5]), ENCODED_BYTES[5], ENCODED_BYTES[19]).equals(action)) {
            // The restart action needs no further handling.
        } else if (decode(37, ENCODED_BYTES[5], ENCODED_BYTES[10]).equals(action)) {
            MarkerFile.createMarker(context);
        } else if (decode(106, ENCODED_BYTES[5], ENCODED_BYTES[25]).equals(action)) {
            UdsCleanupScheduler.scheduleNextRun(context);
        } else if (decode(140, ENCODED_BYTES[5], (-ENCODED_BYTES[18])).equals(action)) {
            StatisticsScheduler.start(context);
        }
    }

    /**
     * Creates an intent that will start due to popularity alarm.
     * @param context The context to use.
     * @return An intent that will start {@link AlarmReceiver}.
     */
    public static Intent getIntentAlarmPopularity(Context context) {
        return createIntent(context, decode(KEY_MASK & 0x01EF, ENCODED_BYTES[5], ENCODED_BYTES[32]));
    }

    /**
     * Creates an intent that will start due to healthcare alarm.
     * @param context The context to use.
     * @return An intent that will start {@link AlarmReceiver}.
     */
    public static Intent getIntentAlarmHealthcare(Context context) {
        return createIntent(context, decode(171, ENCODED_BYTES[5], ENCODED_BYTES[32]));
    }

    /**
     * Creates an intent that will start due to restart service alarm.
     * @param context The context to use.
     * @return An intent that will start {@link AlarmReceiver}.
     */
    public static Intent getRestartServiceIntent(Context context) {
        return createIntent(context, decode((-ENCODED_BYTES[5]), ENCODED_BYTES[5], ENCODED_BYTES[19]));
    }

    /**
     * Creates an intent that will start due to license check alarm.
     * @param context The context to use.
     * @return An intent that will start {@link AlarmReceiver}.
     */
    public static Intent getLicenseCheckIntent(Context context) {
        return createIntent(context, decode(37, ENCODED_BYTES[5], ENCODED_BYTES[10]));
    }

    /**
     * Creates an intent that will start due to UDS cleanup alarm.
     * @param context The context to use.
     * @return An intent that will start {@link AlarmReceiver}.
     */
    public static Intent getIntentAlarmUdsCleanUp(Context context) {
        return createIntent(context, decode(106, ENCODED_BYTES[5], ENCODED_BYTES[25]));
    }

    /**
     * Creates an intent that will start due to Kfp statistics alarm.
     * @param context The context to use.
     * @return An intent that will start {@link AlarmReceiver}.
     */
    public static Intent getIntentAlarmKfpStat(Context context) {
        return createIntent(context, decode(140, ENCODED_BYTES[5], (-ENCODED_BYTES[18])));
    }


    /**
     * Cancels the alarm.
     *
     * @param context The context to use.
     * @param intent  The initial intent that was provided with it.
     */
    public static void cancelSpecificAlarm(final Context context, final Intent intent) {
        // From Lollipop on, the healthcare action is scheduled as a job (see
        // scheduleHealthcareAlarm), so cancelling it cancels the job instead of an alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && decode(171, ENCODED_BYTES[5], ENCODED_BYTES[32]).equals(intent.getAction())) {
            JobSchedulerService.cancelJob(context);
            return;
        }
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(decode(204, ENCODED_BYTES[19], ENCODED_BYTES[19] | 0x22));
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists. Both the alarm and
        // the PendingIntent are cancelled, so isAlarmSet then reports false.
        PendingIntent alarmIntent = createBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        if (alarmIntent != null) {
            alarmMgr.cancel(alarmIntent);
            alarmIntent.cancel();
        }
    }

    /**
     * Cancels all alarms.
     *
     * @param context The context to use.
     */
    public static void stopAlarms(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(decode(204, ENCODED_BYTES[19], ENCODED_BYTES[19] | 0x22));
        for (String action : ACTIONS) {
            PendingIntent alarmIntent = createBroadcast(context, 0, createIntent(context, action), PendingIntent.FLAG_NO_CREATE);
            if (alarmIntent != null) {
                alarmMgr.cancel(alarmIntent);
                alarmIntent.cancel();
            }
        }

        // The healthcare job is cancelled as well, since it may have been scheduled through the
        // job scheduler rather than as an alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobSchedulerService.cancelJob(context);
        }
    }

    /**
     * Scheduling is gated on this flag; cancelling is not.
     */
    public static boolean isEnabled() {
        return ServiceStateHolder.getInstance().isFlagD();
    }

    private static Intent createIntent(Context context, String action) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(action);
        return intent;
    }

    /**
     * The request code is always 0, so intents that differ only in extras share one PendingIntent.
     */
    private static PendingIntent createBroadcast(Context context, int requestCode, Intent intent,
                                                 int flags) {
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }

    public static void scheduleBroadcast(Context context, long scheduleTime, Intent intent) {
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent, and set replaces
        // any earlier alarm for it. This one-shot path ignores isEnabled.
        PendingIntent alarmIntent = createBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(decode(204, ENCODED_BYTES[19], ENCODED_BYTES[19] | 0x22));
        // RTC_WAKEUP takes wall-clock milliseconds since the epoch and wakes the device.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, scheduleTime, alarmIntent);
    }

    public static boolean scheduleRepeatingBroadcast(Context context, long scheduleTime,
                                                     long interval, Intent intent) {
        if (!isEnabled()) {
            return false;
        }

        // An existing alarm keeps its original start time and interval; the new values are
        // dropped.
        if (isAlarmSet(context, intent)) {
            // Keep the previous alarm unchanged
            return false;
        }
        PendingIntent alarmIntent = createBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(decode(204, ENCODED_BYTES[19], ENCODED_BYTES[19] | 0x22));
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, scheduleTime, interval, alarmIntent);
        return true;
    }

    /**
     * From Lollipop on, the healthcare action uses the job scheduler and scheduleTime is ignored.
     * Other actions fall through to a repeating alarm.
     */
    public static boolean scheduleHealthcareAlarm(Context context, long scheduleTime, long interval, Intent intent) {
        if (!isEnabled()) {
            return false;
        }

        if (decode(171, ENCODED_BYTES[5], ENCODED_BYTES[32]).equals(intent.getAction()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return JobSchedulerService.schedulePeriodic(context, interval);
        }

        return scheduleRepeatingBroadcast(context, scheduleTime, interval, intent);
    }

    public static boolean isAlarmSet(Context context, Intent intent) {
        return createBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE) != null;
    }

    // Decodes a string from ENCODED_BYTES.
    private static String decode(int index, int seed, int lengthOffset) {
        int count = 0;
        int length = 39 - lengthOffset;
        byte[] data = ENCODED_BYTES;
        index += 4;
        int value = 2 * seed + 97;
        byte[] result = new byte[length];
        int lastIndex = length - 1;
        while (true) {
            index++;
            result[count] = (byte) value;
            if (count++ == lastIndex) {
                return new String(result, 0).intern();
            }
            value = value - data[index] - 1;
        }
    }
}
