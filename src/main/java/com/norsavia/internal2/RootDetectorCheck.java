/*
 * Runs a step built on RootDetectionCheck, which uses a named subdirectory of the app data
 * directory. checkStatus then reloads the detector's loader from the detector data directory. It
 * gets the RootDetectorLoader from a private field of the RootDetector by reflection and calls
 * reload on it. On status 0 it stores the manifest version of the loader's report file in the
 * ServiceStateHolder settings and resets them. The reflected field names come from e2s.
 */
package com.norsavia.internal2;

import com.norsavia.rootdetector.RootDetector;

import java.io.File;
import java.lang.reflect.Field;

public final class RootDetectorCheck extends StepRunner {
    private static final String simpleName = RootDetectorCheck.class.getSimpleName();

    private final RootDetector detector;
    private final File dataDir;

    public RootDetectorCheck(File appDataDir, File detectorDataDir, RootDetector detector) {
        // The subdirectory name and the one step name use the same e2s arguments, so they match.
        super(new RootDetectionCheck(
                new File(appDataDir, e2s(encodedKey2[29], 34, encodedKey2[29] - 1).intern()),
                detectorDataDir, detector),
                new String[]{e2s(encodedKey2[29], 34, encodedKey2[29] - 1).intern()});

        this.detector = detector;
        this.dataDir = detectorDataDir;
    }

    @Override
    int checkStatus() {
        RootDetectorLoader result = getDetectorResult(detector);
        // A non-zero status from reload is returned unchanged and leaves the settings untouched.
        int status = result.reload(dataDir.getAbsolutePath());
        if (status == 0) {
            SettingsAccessor settings = ServiceStateHolder.getInstance();
            // The report file name is another private field of the loader, read by getReportName
            // and resolved against dataDir.
            settings.setCountB(JarManifestReader.getManifestVersion(new File(dataDir, getReportName(result))));
            settings.reset();
        }

        return status;
    }

    /**
     * getDeclaredField sees only fields declared on the detector's runtime class, not inherited
     * ones. Any lookup, access or cast failure is rethrown as a RuntimeException wrapping the
     * cause.
     */
    static RootDetectorLoader getDetectorResult(RootDetector detector) {
        Class<?> cls = detector.getClass();
        try {
            Field field = cls.getDeclaredField(
                    e2s(encodedKey2[10], encodedKey2[5], encodedKey2[5]).intern());
            field.setAccessible(true);
            return (RootDetectorLoader) field.get(detector);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String getReportName(RootDetectorLoader result) {
        Class<?> cls = result.getClass();
        try {
            byte b = encodedKey2[14];
            // The offset and seed both come from encodedKey2[14], and the length argument is its
            // negation.
            Field field = cls.getDeclaredField(e2s(b, b & 0x21, -encodedKey2[14]).intern());
            field.setAccessible(true);
            return (String) field.get(result);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static int decoderSeed = 194;

    private static final byte[] encodedKey2 = new byte[]{59, -50, -116, -99, 4, 0, 23, -10, 24, 14,
            13, -10, -6, 19, -1, 15, 6, 2, -20, 36, 7, 12, -41, 40, 22, -8, 5, 24, 2, 10};

    // Decodes a string stored in encodedKey2.
    private static String e2s(int offset, int seed, int len) {
        // Builds 13-len bytes. The first is 109-seed, and each next byte is the previous one plus
        // an encodedKey2 entry minus 7, with entries read from index offset+5 onward.
        byte[] data = encodedKey2;
        offset += 4;
        int last = 13 - len;
        int pos = -1;
        int cur = 109 - seed;
        byte[] res = new byte[last];
        last--;
        int prev = 0;
        int step = 0;
        boolean emit;
        if (data == null) {
            prev = offset;
            step = cur;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                pos++;
                offset++;
                res[pos] = (byte) cur;
                if (pos == last) {
                    return new String(res, 0);
                }
                prev = cur;
                step = data[offset];
                emit = false;
                continue;
            }
            cur = prev + step - 7;
            emit = true;
        }
    }
}
