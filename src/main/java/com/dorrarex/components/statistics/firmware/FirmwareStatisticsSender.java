package com.dorrarex.components.statistics.firmware;

/**
 * Sends the firmware statistics to the cloud through the service locator given by its handle.
 */
public final class FirmwareStatisticsSender {
    private FirmwareStatisticsSender() {
    }

    public static native boolean send(FirmwareStatistic statistic, int handle);
}
