/*
 * Holds one thread's state between dispatcher events: a list of suspicious entries, whether a
 * malicious APK was seen, and a finished flag. reset clears all three, checkApk can only set the
 * APK flag, and addEntry appends only those verdicts whose virus name ThreatTypeMapper maps to a
 * suspicious type.
 */
package com.norsavia.internal2;

import com.norsavia.antivirus.SuspiciousThreatType;
import com.norsavia.shared.FileFormatRecognizer;

import java.util.ArrayList;
import java.util.List;

public class SuspiciousTracker {
    private final List<SuspiciousEntry> suspiciousThreats = new ArrayList<SuspiciousEntry>();
    private boolean hasApk;
    /**
     * Set by markFinished and read by isFinished; when it is set, the dispatcher marks each
     * reported entry's cloud check as failed.
     */
    private boolean hasCloudFailed;

    public void reset() {
        suspiciousThreats.clear();
        hasApk = false;
        hasCloudFailed = false;
    }

    public void markFinished() {
        hasCloudFailed = true;
    }

    public boolean hasApk() {
        return hasApk;
    }

    public boolean hasNoEntries() {
        return suspiciousThreats.isEmpty();
    }

    public boolean isFinished() {
        return hasCloudFailed;
    }

    /**
     * Sets hasApk only for verdict type 0, a malicious object, and a name that
     * FileFormatRecognizer recognises as an APK. Once set, it stays set until reset.
     */
    public void checkApk(String objectName, boolean isMalicious, int verdictType) {
        if (hasApk) {
            return; // do not check again
        }
        if (verdictType != 0) {
            return;
        }
        if (isMalicious && FileFormatRecognizer.isApk(objectName)) {
            hasApk = true;
        }
    }

    /**
     * Returns the live list, so changes made by the caller affect the tracker.
     */
    public List<SuspiciousEntry> getEntries() {
        return suspiciousThreats;
    }

    public void addEntry(MalwareVerdict verdict, String virusName) {
        SuspiciousThreatType suspiciousType = ThreatTypeMapper.getSuspiciousType(virusName);
        if (suspiciousType != null) {
            suspiciousThreats.add(new SuspiciousEntry(verdict, suspiciousType));
        }
    }
}
