package com.norsavia.internal2;

import android.app.Activity;
import android.content.Intent;

/**
 * Keeps an SDK activity in front: a hidden one is brought back at once, or parked in
 * pendingActivity until the next accessibility event while the foreground app is watched.
 */
final class ActivityMonitor {
    Activity pendingActivity;

    static void showActivity(ActivityMonitor monitor, Activity activity) {
        Intent intent = new Intent(activity, activity.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
