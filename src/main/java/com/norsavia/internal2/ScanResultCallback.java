/*
 * Receives one package's scan outcome, or an abort, from the scan thread.
 */
package com.norsavia.internal2;

import com.norsavia.antivirus.ThreatInfo;

interface ScanResultCallback {
    void onScanResult(ThreatInfo result, int scanResult);
    void onAborted();
}
