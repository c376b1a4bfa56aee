/*
 * A FileUpdateSource whose activity depends on a marker file chosen from a RootDetector result.
 * The constructor asks RootDetectorCheck for a report name and places that file in the given
 * directory. isAnyActive reads a version from that file with JarManifestReader and reports active
 * only while ServiceStateHolder's flags value is below it.
 */
package com.norsavia.internal2;

import com.norsavia.rootdetector.RootDetector;

import java.io.File;

class RootDetectionCheck extends FileUpdateSource {

    private static final byte[] ENCODED
            = {13, 13, 35, -79, -7, 2, 6};
    private static final String TAG = RootDetectionCheck.class.getSimpleName();
    private static int seed = 49;
    private final File mMarkerFile;

    public RootDetectionCheck(File file, File file1, RootDetector rootDetector) {
        super(decodeString(0, 0, 0).intern(), file, file1);
        String reportName = RootDetectorCheck.getReportName(RootDetectorCheck.getDetectorResult(rootDetector));
        mMarkerFile = new File(file, reportName);
    }

    @Override
    public boolean isAnyActive() {
        int manifestVersion = JarManifestReader.getManifestVersion(mMarkerFile);
        // Equal values count as inactive. For example, flags 5 against manifest version 5 gives
        // false, and against 6 gives true.
        if (ServiceStateHolder.getInstance().getFlags() >= manifestVersion) {
            return false;
        }
        return true;
    }

    // Decodes an obfuscated string from ENCODED.
    private static String decodeString(int offset, int index, int length) {
        // The output has 4 - 2 * index bytes, which is 4 for the (0, 0, 0) call. The first byte is
        // 75 - 3 * length, and each next is previous - ENCODED[dataIndex] + 1. dataIndex starts at
        // 2 * offset + 4 and advances after each read, so that call reads entries 4 to 6.
        byte[] bytes = ENCODED;
        int pos = -1;
        int value = 75 - 3 * length;
        int last = 4 - 2 * index;
        int dataIndex = 2 * offset;
        dataIndex += 4;
        byte[] buffer = new byte[last];
        last--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (bytes == null) {
            previous = value;
            delta = last;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                pos++;
                buffer[pos] = (byte) value;
                if (pos == last) {
                    return new String(buffer, 0);
                }
                previous = value;
                delta = bytes[dataIndex];
                emit = false;
                continue;
            }
            dataIndex++;
            value = previous + -delta + 1;
            emit = true;
        }
    }
}
