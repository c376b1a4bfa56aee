package com.norsavia.internal2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norsavia.simwatch.generic.SimWatchTask;

/**
 * Wakes the watch loop so that it compares the SIM again.
 */
public class SimWatchNotifyReceiver extends BroadcastReceiver {
    private final SimWatchTask task;

    public SimWatchNotifyReceiver(SimWatchTask task, Object unused) {
        this.task = task;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Object lock = SimWatchTask.getLock(task);
        synchronized (lock) {
            lock.notify();
        }
    }
}
