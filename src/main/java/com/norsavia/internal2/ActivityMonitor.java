package com.norsavia.internal2;

import android.app.Activity;
import android.content.Intent;

import com.norsavia.taskreputation.OverlapActivityListener;
import com.norsavia.taskreputation.Verdict;

/**
 * Guards an activity against overlap: when it is hidden, the foreground app is checked at once, or,
 * while the foreground app is watched, at the next accessibility event (pendingActivity). An app
 * other than the activity's own whose reputation is not trusted is reported to the listener, and
 * the activity is brought back in front of it.
 */
final class ActivityMonitor {
    private final TaskReputationEngine engine;
    private final OverlapActivityListener listener;
    Activity pendingActivity;
    /**
     * The window's callback proxy holds this weakly; the monitor, which its accessibility
     * subscription holds, keeps it for as long as the guard runs.
     */
    final ActivityVisibilityListener visibilityListener = new ActivityVisibilityListener(this);

    ActivityMonitor(TaskReputationEngine engine, OverlapActivityListener listener) {
        this.engine = engine;
        this.listener = listener;
    }

    static void showActivity(ActivityMonitor monitor, Activity activity) {
        TopAppInfo topApp = AppDetector.getTopApp(activity);
        if (topApp == null || topApp.packageName == null
                || topApp.packageName.equals(activity.getPackageName())) {
            return;
        }
        Verdict verdict = monitor.engine.getPackageReputation(topApp.packageName);
        if (verdict != Verdict.Trusted) {
            monitor.listener.onActivityOverlapped(activity, topApp.packageName, verdict);
            Intent intent = new Intent(activity, activity.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }
}
