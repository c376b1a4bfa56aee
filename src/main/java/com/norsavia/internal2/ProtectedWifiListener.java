package com.norsavia.internal2;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;

import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.wifi.WifiStateChangedListener;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * This class is Wi-Fi state observer. Class keeps a weak reference to the listener.
 */
public abstract class ProtectedWifiListener implements WifiStateChangedListener {

    private final WifiStateNotifier notifier;
    private WeakReference<WifiStateChangedListener> listenerRef;

    /**
     * Constructs ProtectedWifiListener object.
     *
     * @param context Context.
     * @throws SdkLicenseViolationException if SDK license was violated
     */
    public ProtectedWifiListener(Context context) throws SdkLicenseViolationException {
        // The license check runs before registration, so a violating caller is never added to the
        // shared notifier.
        LicenseChecker.check();

        this.notifier = WifiStateNotifier.getInstance(context);
        // addListener pushes the current state at once; it arrives before any listener is set and
        // is dropped by the null check.
        notifier.addListener(this);
    }

    /**
     * Use this method to check the current Wi-Fi point status.
     *
     * @return boolean
     * @throws IOException if the check fails
     */
    public abstract boolean isProtected() throws IOException;

    /**
     * Sets the listener.
     * Specify this listener to know about wifi point state changes.
     *
     * @param listener Listener for wifi point state changes
     */
    public void setListener(WifiStateChangedListener listener) {
        // Only a weak reference is kept; callers must hold their own reference or updates stop
        // once the listener is collected.
        this.listenerRef = new WeakReference<WifiStateChangedListener>(listener);

        // Delivers the current state immediately rather than waiting for the next broadcast.
        notifier.notifyCurrentState(this);
    }

    @Override
    protected void finalize() throws Throwable {
        // The notifier holds this object weakly, so its entry is removed once this object is
        // collected.
        try {
            notifier.removeListener(this);
        } finally {
            super.finalize();
        }
    }

    @Override
    public void onWifiStateChanged(NetworkInfo.State networkState, WifiInfo wifiInfo) {
        WifiStateChangedListener target = listenerRef != null ? listenerRef.get() : null;
        if (target != null) {
            target.onWifiStateChanged(networkState, wifiInfo);
        }
    }
}
