/*
 * Runs one network-state refresh on the notifier without scheduling another, so a delayed
 * follow-up does not repeat.
 */
package com.norsavia.internal2;

class NetworkRefreshTask implements Runnable {
    final PowerSaveNetworkStateNotifier owner;

    NetworkRefreshTask(PowerSaveNetworkStateNotifier notifier) {
        owner = notifier;
    }

    @Override
    public void run() {
        owner.scheduleUpdate(false);
    }
}
