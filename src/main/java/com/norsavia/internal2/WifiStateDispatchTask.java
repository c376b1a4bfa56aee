/*
 * Runnable that WifiStateReceiver submits to the notifier's single-thread executor, so this work
 * runs off the broadcast thread. run first has the statistics manager check the Wi-Fi state, then
 * has the notifier parse the intent and pass it on to listeners.
 */
package com.norsavia.internal2;

import android.content.Context;
import android.content.Intent;

class WifiStateDispatchTask implements Runnable {
    final WifiStateReceiver receiver;
    final Context appContext;
    final Intent intent;

    WifiStateDispatchTask(WifiStateReceiver receiver, Context context, Intent intent) {
        this.receiver = receiver;
        appContext = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        receiver.manager.statisticsManager.checkWifiState(appContext);
        receiver.manager.handleIntent(appContext, intent);
    }
}
