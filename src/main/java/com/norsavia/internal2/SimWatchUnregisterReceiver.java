package com.norsavia.internal2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norsavia.simwatch.generic.SimWatchTask;

/**
 * Unregisters the task's state and SIM receivers.
 */
public class SimWatchUnregisterReceiver extends BroadcastReceiver {
    private final SimWatchTask task;

    public SimWatchUnregisterReceiver(SimWatchTask task, Object unused) {
        this.task = task;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Context taskContext = SimWatchTask.getContext(task);
        taskContext.unregisterReceiver(SimWatchTask.getStateReceiver(task));
        taskContext.unregisterReceiver(SimWatchTask.getSimReceiver(task));
    }
}
