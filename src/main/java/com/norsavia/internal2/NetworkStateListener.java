package com.norsavia.internal2;

import com.norsavia.impl.NetworkStateNotifier;

/**
 * Told by NetworkStateNotifier each network state that it reports.
 */
public interface NetworkStateListener {
    void onNetworkStateChanged(NetworkStateNotifier.NetworkState state);
}
