package com.norsavia.internal2;

/**
 * Starts the checks of the device that report once the antivirus is up.
 */
final class ScanComponents {
    private ScanComponents() {
    }

    static void init() {
        FirmwareReporter.startDelayedReport();
    }
}
