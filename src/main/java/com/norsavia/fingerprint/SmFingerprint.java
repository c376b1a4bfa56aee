package com.norsavia.fingerprint;

import android.content.Context;

import com.dorrarex.components.utils.annotations.PublicAPI;
import com.norsavia.internal2.DeviceFingerprint;
import com.norsavia.internal2.LicenseChecker;
import com.norsavia.license.SdkLicenseViolationException;

/**
 * Helper class for collecting information about user's device.
 *
 * @see FingerprintNotPersistentProperties
 * @see FingerprintPersistentProperties
 */
@PublicAPI
public final class SmFingerprint {

    /**
     * Every call is forwarded to this delegate. This class holds no other state.
     */
    private final DeviceFingerprint delegate;

    /**
     * Creates instance of SmFingerprint.
     *
     * @param context Any context of application.
     * @throws SdkLicenseViolationException If the license check fails.
     */
    public SmFingerprint(Context context) throws SdkLicenseViolationException {
        // The license is checked first. If the check fails, the constructor throws before any
        // DeviceFingerprint is created.
        LicenseChecker.verify();
        delegate = new DeviceFingerprint(context);
    }

    /**
     * Gets the set of persistent properties.
     *
     * @return Persistent properties.
     */
    public FingerprintPersistentProperties getPersistentProperties() {
        return delegate.getPersistentProperties();
    }

    /**
     * Gets the set of not persistent properties.
     *
     * @return Not persistent properties.
     */
    public FingerprintNotPersistentProperties getNotPersistentProperties() {
        return delegate.getNotPersistentProperties();
    }

    /**
     * Requests information about user's location.
     * Callback {@link LocationReceiver} receives the request result.
     *
     * @param receiver Callback for receiving request result.
     * @param locationProviders Location providers to use.
     */
    public void requestLocation(LocationReceiver receiver, LocationProviders locationProviders) {

        // The result is delivered later through receiver.onSuccess or receiver.onError, not as a
        // return value.
        delegate.requestLocation(receiver, locationProviders);
    }

    /**
     * Cancels latest request for user's location.
     */
    public void cancelLocationRequest() {
        // This only forwards to the delegate. Which request counts as the latest is decided there.
        delegate.cancelLocation();
    }

}
