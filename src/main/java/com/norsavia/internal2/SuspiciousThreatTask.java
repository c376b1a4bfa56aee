/*
 * Runs a certificate check for the file behind a suspicious threat and forwards the event to the
 * listener only when the check returns false. While the check runs, the file's full path is
 * excluded from the antivirus monitor.
 */
package com.norsavia.internal2;

import com.norsavia.antivirus.MonitorSuspiciousEventListener;
import com.norsavia.antivirus.SuspiciousThreatType;
import com.norsavia.antivirus.ThreatInfo;
import com.norsavia.shared.SdkUtils;

/**
 * Reports a suspicious threat only when the APK certificate check fails. The file is excluded from the monitor
 * while the check runs.
 */
class SuspiciousThreatTask implements Runnable {

    final ThreatInfo threatInfo;
    final MonitorSuspiciousEventListener listener;
    final SuspiciousThreatType threatType;
    final AntivirusImpl antivirus;

    SuspiciousThreatTask(AntivirusImpl antivirusImpl, ThreatInfo threatInfo, MonitorSuspiciousEventListener listener, SuspiciousThreatType threatType) {
        this.antivirus = antivirusImpl;
        this.threatInfo = threatInfo;
        this.listener = listener;
        this.threatType = threatType;
    }

    @Override
    public void run() {

        // The exclusion is added before the check and removed after the listener call, using the
        // same full path both times.
        antivirus.monitor.addExclusion(threatInfo.getFileFullPath());

        // Uses the antivirus's context and signatures to check the certificate of the file
        // described by threatInfo.
        boolean isTrustedCertificate = SdkUtils.checkApkCertificateTrusted(antivirus.context, threatInfo, antivirus.signatures);
        if(!isTrustedCertificate){
            listener.onMonitorEvent(threatInfo, threatType);
        }

        antivirus.monitor.removeExclusion(threatInfo.getFileFullPath());

    }
}
