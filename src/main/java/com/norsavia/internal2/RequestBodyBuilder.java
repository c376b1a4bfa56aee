/*
 * Fills one ActivationRequest and serializes it to JSON. The constructor sets the license key from
 * the config label and the signature from the given string. buildRequestBody adds a device-id
 * array built from config.count, three values from LicenseUtils, the current time and session id
 * 2.
 */
package com.norsavia.internal2;

import android.content.Context;

public final class RequestBodyBuilder {
    private final ActivationRequest builder = new ActivationRequest();
    private final ProxySnapshot config;

    public RequestBodyBuilder(ProxySnapshot config, String reason) {
        // config.label must already be normalized by the caller, as KeyActivationTask does.
        this.builder.setLicenseKey(config.label);
        this.builder.setSignature(reason);
        this.config = config;
    }

    public String buildRequestBody(Context context) {
        String deviceInfo = null;
        String osVersion = LicenseUtils.getLicenseMessage();
        String deviceModel = null;
        String firmwareVersion = null;
        String language = null;
        String deviceUuid = LicenseUtils.getProductVersion2();
        // Each value goes to the setter it is passed to, whatever the local name suggests. For
        // example, the result of getDeviceUuid is set as the app version.
        String appVersion = LicenseUtils.getDeviceUuid();
        String norsaViaVersion = LicenseUtils.getFormattedPcid();
        // The array holds a single element, config.count.
        this.builder.setDeviceIds(new int[]{this.config.count});
        this.builder.setAppName(osVersion);
        this.builder.setPlatform(deviceUuid);
        this.builder.setAppVersion(appVersion);
        this.builder.setLocale(norsaViaVersion);
        // The builder is reused, so a second call overwrites the timestamp and the other fields
        // set here.
        this.builder.setTimestamp(System.currentTimeMillis());
        this.builder.setSessionId(2);
        return this.builder.toJson();
    }
}
