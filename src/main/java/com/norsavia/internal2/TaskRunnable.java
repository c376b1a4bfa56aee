package com.norsavia.internal2;

/**
 * Waits out a {@link NotifyingTask}'s delay and then tells its listener that the task is due; the
 * listener runs it.
 */
class TaskRunnable implements Runnable {
    private final NotifyingTask task;

    TaskRunnable(NotifyingTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.delayMillis > 0) {
            try {
                Thread.sleep(task.delayMillis);
            } catch (InterruptedException e) {
                return;
            }
        }
        task.complete();
    }
}
