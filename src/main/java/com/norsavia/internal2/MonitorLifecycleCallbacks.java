package com.norsavia.internal2;

import android.app.Activity;

/**
 * Both resume and stop ask the monitor to recompute its state, so foreground changes are picked
 * up.
 */
class MonitorLifecycleCallbacks extends LifecycleCallbacks {
    final PowerSaveNetworkStateNotifier monitor;

    MonitorLifecycleCallbacks(PowerSaveNetworkStateNotifier monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.monitor.scheduleUpdate(true);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        this.monitor.scheduleUpdate(true);
    }
}
