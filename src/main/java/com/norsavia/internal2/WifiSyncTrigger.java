/*
 * Registers itself with a NetworkStateNotifier at construction and reacts only when the state
 * becomes ConnectedWIFI. If more than an hour has passed since getLongS, it calls sendAll with the
 * service locator's handle, then records the time with setLongT and calls reset. A negative delta
 * records the time without sending. The listener is removed in finalize.
 */
package com.norsavia.internal2;

import com.norsavia.impl.NetworkStateNotifier;
import com.norsavia.impl.NetworkStateNotifier.NetworkState;
import com.evvania.ksn.locator.ServiceLocator;

import java.util.concurrent.TimeUnit;

public class WifiSyncTrigger implements NetworkStateListener {
    private final EventSender sender;
    private final NetworkStateNotifier networkNotifier;

    private static final String TAG = WifiSyncTrigger.class.getSimpleName();
    /**
     * One hour, that is 3600000 ms.
     */
    private static final long syncIntervalMs = TimeUnit.HOURS.toMillis(1);

    public WifiSyncTrigger(EventSender sender, NetworkStateNotifier networkNotifier) {
        this.sender = sender;
        this.networkNotifier = networkNotifier;

        // Registering in the constructor publishes this before construction ends; both fields are
        // assigned first.
        this.networkNotifier.addListener(this);
    }

    @Override
    public void onNetworkStateChanged(NetworkState networkState) {
        if (networkState == NetworkState.ConnectedWIFI) {
            final SettingsAccessor access = ServiceStateHolder.getInstance();
            final long curValueMs = System.currentTimeMillis();

            final long lastSyncMs = access.getLongS();
            final long delta = curValueMs - lastSyncMs;

            // A delta of exactly 3600000 ms is not greater than the interval, so nothing is sent;
            // one millisecond more triggers a send.
            if (delta > syncIntervalMs) {
                sender.sendAll(ServiceLocator.getInstance().getHandle());
                access.setLongT(curValueMs);
                access.reset();
            } else if (delta < 0) {
                access.setLongT(curValueMs);
                access.reset();
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Removal depends on garbage collection running finalize, so the listener stays
            // registered until then.
            this.networkNotifier.removeListener(this);
        } finally {
            super.finalize();
        }
    }
}
