/*
 * Forwards a raw statistics record to native code. It adds the device's Android release string,
 * turns the record text into bytes in the platform default charset, and turns the record type into
 * its ordinal.
 */
package com.dorrarex.components.statistics.raw;

import android.os.Build;

import java.nio.charset.Charset;

public final class RawStatisticsSender {
    public static void sendRecord(
            String component,
            String record,
            String appVersion,
            boolean singleton,
            int singletonKey,
            RawStatisticsRecordType recordType,
            int statisticsContextId,
            int statisticsContext) {
        send(Build.VERSION.RELEASE, component, record.getBytes(Charset.defaultCharset()), appVersion, singleton, singletonKey, recordType.getRecordType(), statisticsContextId, statisticsContext);
    }

    private static native void send(
            String osVersion, String component, byte[] record, String appVersion, boolean singleton,
            int singletonKey, int recordType, int statisticsContextId, int statisticsContext);

    /**
     * The kind of a raw statistics record; the cloud gets its number.
     */
    public enum RawStatisticsRecordType {
        Heuristic;

        /**
         * Returns the ordinal, so adding constants before Heuristic would change the number it
         * sends.
         */
        public int getRecordType() {
            return ordinal();
        }
    }
}
