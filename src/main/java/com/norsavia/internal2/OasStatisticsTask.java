/*
 * Runnable that sends one OAS statistics record through OasStatisticsSender, adding the date read
 * from the bases path as epoch milliseconds and the ServiceLocator handle. Any failure, including
 * a null date reaching getTime, is swallowed silently.
 */
package com.norsavia.internal2;

import com.dorrarex.components.statistics.oas.OasStatisticsSender;
import com.dorrarex.components.statistics.oas.OasStatisticsSender.OasStatisticsDetectType;
import com.norsavia.NorsaVia;
import com.norsavia.antivirus.impl.EmulatorManager;
import com.evvania.ksn.locator.ServiceLocator;

import java.util.Date;

public class OasStatisticsTask implements Runnable {

    final EmulatorManager manager;
    final String productId;
    final String appVersion;
    final boolean enabled;
    final int scanType;
    final int resultCode;
    final int threatCount;
    final OasStatisticsDetectType detectType;

    public OasStatisticsTask(EmulatorManager manager, String productId, String appVersion, boolean enabled, int scanType, int resultCode, int threatCount, OasStatisticsDetectType detectType) {
        this.manager = manager;
        this.productId = productId;
        this.appVersion = appVersion;
        this.enabled = enabled;
        this.scanType = scanType;
        this.resultCode = resultCode;
        this.threatCount = threatCount;
        this.detectType = detectType;
    }

    @Override
    public void run() {
        try {
            // The date is read at run time, so it matches the bases present when the task
            // executes, not when it was created.
            Date bases = ThreatDatabaseInfo.readFileDate(NorsaVia.getPathToBases());
            OasStatisticsSender.sendOasRecord(this.productId, this.appVersion, this.enabled, this.scanType, this.resultCode, this.threatCount, bases.getTime(), this.detectType, ServiceLocator.getInstance().getHandle());
        } catch (Exception ignored) {
        }
    }
}
