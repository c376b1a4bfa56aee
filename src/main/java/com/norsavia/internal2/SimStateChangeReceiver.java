package com.norsavia.internal2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norsavia.simwatch.generic.SimWatchTask;

/**
 * Takes the SIM state from the task's provider on each state change and wakes the watch loop.
 */
public class SimStateChangeReceiver extends BroadcastReceiver {
    private final SimWatchTask task;

    public SimStateChangeReceiver(SimWatchTask task, Object unused) {
        this.task = task;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SimWatchTask.setState(task, SimWatchTask.getProvider(task).getState());
        Object lock = SimWatchTask.getLock(task);
        synchronized (lock) {
            lock.notify();
        }
    }
}
