package com.dorrarex.components.healthcare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in (stubs/) for the maker's healthcare reporter, which sends health and crash reports to
 * the maker's servers. It sends nothing: it records each report, in order, and answers success.
 */
public class HealthcareReportManager {
    /** The reports given: an empty array for a plain health report, the crash bytes otherwise. */
    public static final List<byte[]> REPORTS = Collections.synchronizedList(new ArrayList<byte[]>());

    public boolean sendReport() {
        return sendReport(new byte[0]);
    }

    public boolean sendReport(byte[] report) {
        REPORTS.add(report);
        return true;
    }
}
