package com.norsavia.internal2;

/**
 * Told when a network connection is available; the argument is the ConnectivityManager type.
 */
public interface ConnectivityListener {
    void onNetworkConnected(int networkType);
}
