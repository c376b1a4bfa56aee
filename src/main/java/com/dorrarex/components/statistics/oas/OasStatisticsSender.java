package com.dorrarex.components.statistics.oas;

/**
 * Sends the on-access scan statistics to the cloud through the service locator given by its
 * handle.
 */
public final class OasStatisticsSender {
    private OasStatisticsSender() {
    }

    /**
     * What detected the object that a record reports; the cloud gets the ordinal.
     */
    public enum OasStatisticsDetectType {
        Emulator
    }

    public static void sendOasRecord(String productId, String appVersion, boolean enabled, int scanType,
                                     int resultCode, int threatCount, long basesDate,
                                     OasStatisticsDetectType detectType, int handle) {
        send(productId, appVersion, enabled, scanType, resultCode, threatCount, basesDate, detectType.ordinal(), handle);
    }

    private static native void send(String productId, String appVersion, boolean enabled, int scanType,
                                    int resultCode, int threatCount, long basesDate, int detectType, int handle);
}
