package com.norsavia.shared.cellmon;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Service bases on cancelling notifications.
 * Use start and stop methods to enable and disable blocker.
 */
@TargetApi(18)
public class CallNotificationBlocker extends NotificationListenerService {

    /**
     * Notifications are cancelled only while this flag is true. It is process-wide and starts
     * false in a new process.
     */
    private static boolean enabled;

    private static final byte[] encodedStrings = { 92, -117, 79, 61, -11, 3, 64, -50, -12, 11, -13, 4, 7, 6, 55, -65, 9, -6, 2, 10, 3, -10, 1, };

    private static int stringOffset = 53;

    /**
     * The flag is set before the service starts, so notifications that arrive early are already
     * filtered.
     */
    public static void start(Context context) {
        enabled = true;
        context.startService(createServiceIntent(context));
    }

    public static void stop(Context context) {
        enabled = false;
        context.stopService(createServiceIntent(context));
    }

    private static Intent createServiceIntent(Context context) {
        Intent intent = new Intent(context, CallNotificationBlocker.class);
        return intent;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (enabled && isBlockedNotification(sbn)) {
            cancelNotificationCompat(sbn);
        }
    }

    @TargetApi(21)
    private boolean isBlockedNotification(StatusBarNotification sbn) {
        // Notification.category exists only from API 21. Older releases are matched by the posting
        // package instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String category = sbn.getNotification().category;
            return category != null && category.equals(decodeCallString(encodedStrings[22] - 1, encodedStrings[22], encodedStrings[22] - 1).intern());
        } else {
            return sbn.getPackageName().equals(decodeCallString(encodedStrings[22], encodedStrings[22] - 1, encodedStrings[22] - 1).intern());
        }
    }

    @TargetApi(21)
    private void cancelNotificationCompat(StatusBarNotification sbn) {
        // Key-based cancel is used from API 21. Older releases identify a notification by package,
        // tag and id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cancelNotification(sbn.getKey());
        } else {
            cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }

    // Each next byte is the previous one minus the table entry plus 1
    private static String decodeCallString(int lengthSeed, int positionSeed, int valueSeed) {
        // Produces length characters from length - 1 table entries, starting at tablePosition.
        // These must stay within the 23-entry table.
        int length = 13 * lengthSeed + 4;
        int tablePosition = 16 * positionSeed + 4;
        int currentByte = 99 - 2 * valueSeed;
        byte[] decodedString = new byte[length];
        int decodedCount = 0;

        while (true) {
            decodedString[decodedCount] = (byte) currentByte;
            if (decodedCount == length - 1) {
                return new String(decodedString, 0);
            }
            decodedCount++;
            currentByte = currentByte - encodedStrings[tablePosition++] + 1;
        }
    }
}
