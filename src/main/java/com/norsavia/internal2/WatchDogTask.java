package com.norsavia.internal2;

import com.dorrarex.components.watchdog.WatchDog;

/**
 * Restarts the watchdog once its socket to the watched process has closed.
 */
public class WatchDogTask implements Runnable {
    private final WatchDog watchDog;

    public WatchDogTask(WatchDog watchDog) {
        this.watchDog = watchDog;
    }

    @Override
    public void run() {
        WatchDog.awaitSocketClose(watchDog);
        WatchDog.registerAndLaunch(watchDog);
    }
}
