package com.norsavia.internal2;

import com.norsavia.simwatch.SimWatchValidator;
import com.norsavia.simwatch.State;
import com.norsavia.simwatch.generic.SimWatchTask;

/**
 * The watch thread: each time it is woken, a ready SIM whose IMSI is not the stored one is handed
 * to the observer, whose validator stores the new IMSI or keeps the old one. Ends when interrupted.
 */
public class SimWatchLoop implements Runnable {
    private final SimWatchTask task;

    public SimWatchLoop(SimWatchTask task, Object unused) {
        this.task = task;
    }

    @Override
    public void run() {
        Object lock = SimWatchTask.getLock(task);
        // The lock is held from each check to the next wait, so no wake-up falls between them.
        synchronized (lock) {
            while (!Thread.currentThread().isInterrupted()) {
                checkSim();
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void checkSim() {
        if (SimWatchTask.getState(task) != State.Ready) {
            return;
        }
        final String imsi = SimWatchTask.getProvider(task).getImsi();
        final SimStateStore config = SimWatchTask.getConfig(task);
        if (imsi != null && !imsi.equals(config.getImsi())) {
            SimWatchTask.getObserver(task).onSimChanged(new SimWatchValidator() {
                @Override
                public void validateSimChange() {
                    config.setImsi(imsi);
                }

                @Override
                public void invalidateSimChange() {
                }
            });
        }
    }
}
