package com.dorrarex.components.statistics.apcloud;

/**
 * Sends the statistics of a blocked web address to the cloud through the service locator given
 * by its handle.
 */
public final class ApCloudStatisticsSender {
    private ApCloudStatisticsSender() {
    }

    public static native boolean send(String productVersion, String url, byte[] address, String additionalData,
                                      int statisticsContext);
}
