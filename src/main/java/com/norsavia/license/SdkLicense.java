/*
 * License contract: activate with a key, check validity and expiry, and send a client user ID when
 * one is required.
 */
package com.norsavia.license;

import com.dorrarex.components.utils.annotations.PublicAPI;

@PublicAPI
public interface SdkLicense {
    public void activate(String licenseKey) throws SdkLicenseException;

    public boolean isValid();

    public long getLicenseKeyExpireDate();

    boolean isClientUserIDRequired();

    void sendClientUserID(String clientUserId) throws SdkLicenseException;
}
