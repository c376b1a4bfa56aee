/*
 * Runnable that passes its constructor arguments unchanged to RawStatisticsSender.sendRecord and
 * appends the ServiceLocator handle; exceptions are swallowed, so a failed send never reaches the
 * executing thread.
 */
package com.norsavia.internal2;

import com.dorrarex.components.statistics.raw.RawStatisticsSender;
import com.dorrarex.components.statistics.raw.RawStatisticsSender.RawStatisticsRecordType;
import com.norsavia.antivirus.impl.EmulatorManager;
import com.evvania.ksn.locator.ServiceLocator;

public class RawStatisticsTask implements Runnable {

    final EmulatorManager manager;
    final String productId;
    final String appVersion;
    final String eventName;
    final boolean async;
    final int resultCode;
    final RawStatisticsRecordType recordType;
    final int extra;

    public RawStatisticsTask(EmulatorManager manager, String productId, String appVersion, String eventName, boolean async, int resultCode, RawStatisticsRecordType recordType, int extra) {
        this.manager = manager;
        this.productId = productId;
        this.appVersion = appVersion;
        this.eventName = eventName;
        this.async = async;
        this.resultCode = resultCode;
        this.recordType = recordType;
        this.extra = extra;
    }

    @Override
    public void run() {
        try {
            // The handle is fetched when the task runs rather than when it is built, so the
            // locator's state at send time is what counts.
            RawStatisticsSender.sendRecord(this.productId, this.appVersion, this.eventName, this.async, this.resultCode, this.recordType, this.extra, ServiceLocator.getInstance().getHandle());
        } catch (Exception ignored) {
        }

    }
}
