package com.norsavia.internal2;

import com.norsavia.antivirus.ThreatInfo;
import com.norsavia.antivirus.ThreatType;

/**
 * A folder monitor's listener that also wants to hear of the files found clean.
 */
public interface CleanFileListener {
    void onFileClean(ThreatInfo info, ThreatType threatType);
}
