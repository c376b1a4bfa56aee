package com.norsavia.internal2;

/**
 * Waits for the network on behalf of LicenseManager: once connected, the licence is checked again.
 */
final class LicenseStateHandler implements ConnectivityListener {
    private final LicenseManager manager;

    LicenseStateHandler(LicenseManager manager) {
        this.manager = manager;
    }

    @Override
    public void onNetworkConnected(int networkType) {
        manager.startTask(new TrialCheckTask(null, manager), null);
    }
}
