package com.norsavia.internal2;

import android.content.Context;
import android.util.Log;

import com.dorrarex.components.utils.annotations.NotObfuscated;
import com.norsavia.NorsaVia;
import com.norsavia.license.SdkLicenseViolationException;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Loads a detector class from a jar in the bases directory through DexClassLoader and invokes a
 * static method by reflection. The variant that takes a Context is preferred.
 */
public final class RootDetectorLoader {

    @NotObfuscated
    private static final String LIBRARY_NAME = "rootdetector.jar";
    private final File basesDir;
    private final File optimizedDir;
    private Method contextDetector;
    private Method simpleDetector;
    private volatile boolean loaded;
    private Exception loadError;

    /**
     * SdkCore must already be initialized. The mkdir result is ignored, so an existing directory
     * is fine. The library is loaded while the object is being constructed.
     */
    public RootDetectorLoader() {
        if (!SdkCore.getInstance().isInitialized()) {
            byte b = RootDetectorLoader.encodedTable[74];
            throw new IllegalStateException(decode(b, b | 0x8d, -RootDetectorLoader.encodedTable[83]));
        }

        basesDir = NorsaVia.getPathToBases();
        byte b = RootDetectorLoader.encodedTable[2];
        byte b1 = RootDetectorLoader.encodedTable[212];
        optimizedDir = new File(basesDir, decode(b, b1, b1 - 3));
        //noinspection ResultOfMethodCallIgnored
        optimizedDir.mkdir();
        loadLibrary();
    }

    /**
     * A ClassNotFoundException is kept in loadError, leaving loaded false, so detectRoot can
     * report it later. Any other failure, including a missing no-argument method, escapes as a
     * RuntimeException.
     */
    private synchronized void loadLibrary() {
        File libraryFile = new File(basesDir.getAbsolutePath(),
                decode(RootDetectorLoader.encodedTable[95], -RootDetectorLoader.encodedTable[85], RootDetectorLoader.encodedTable[212]));
        try {
            // The parent is the system class loader, so the loaded classes do not see the app's
            // own classes. No native library path is given.
            DexClassLoader classLoader = new DexClassLoader(
                    libraryFile.getAbsolutePath(),
                    optimizedDir.getAbsolutePath(),
                    null,
                    ClassLoader.getSystemClassLoader());

            Class<?> detectorClass = classLoader.loadClass(decode(-RootDetectorLoader.encodedTable[23], -RootDetectorLoader.encodedTable[96], 29));

            try {
                this.contextDetector = detectorClass.getMethod(
                        decode(RootDetectorLoader.encodedTable[133], -RootDetectorLoader.encodedTable[162], -RootDetectorLoader.encodedTable[109]),
                        Context.class);
            } catch (NoSuchMethodException e) {
                byte b = RootDetectorLoader.encodedTable[8];
                Log.e(decode(tableSize & 367, 226, RootDetectorLoader.encodedTable[42]), decode(b, b | 120, RootDetectorLoader.encodedTable[8]));
            }

            if (this.contextDetector == null) {
                this.simpleDetector = detectorClass.getMethod(
                        decode(RootDetectorLoader.encodedTable[133], -RootDetectorLoader.encodedTable[162], -RootDetectorLoader.encodedTable[109]));
            }
            // loadError is cleared before the volatile loaded flag is written, so a thread that
            // sees loaded true also sees the cleared error.
            this.loadError = null;
            this.loaded = true;
        } catch (ClassNotFoundException e) {
            loaded = false;
            loadError = e;

            e.printStackTrace();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * baseFolder is ignored. Returns 0 on success and 6 on any Throwable, including one from
     * loadLibrary.
     */
    public synchronized int reload(@SuppressWarnings("unused") String baseFolder) {
        try {
            // Delete the file from the optimized directory, then load again
            //noinspection ResultOfMethodCallIgnored
            new File(optimizedDir,
                    decode(RootDetectorLoader.encodedTable[95], -RootDetectorLoader.encodedTable[5],
                            RootDetectorLoader.encodedTable[212])).delete();

            loadLibrary();
            return 0;
        } catch (Throwable ignore) {
            return 6;
        }
    }

    /**
     * The license check runs first, so a violation is thrown even when the library failed to load.
     */
    public boolean detectRoot() throws SdkLicenseViolationException {
        LicenseChecker.check();

        if (!loaded) {
            if (loadError != null) {
                throw new RuntimeException(loadError);
            }
            byte b = RootDetectorLoader.encodedTable[160];
            throw new IllegalStateException(decode(b - 1, RootDetectorLoader.encodedTable[172], RootDetectorLoader.encodedTable[42]));
        }

        if (contextDetector == null && simpleDetector == null) {
            byte b = RootDetectorLoader.encodedTable[160];
            throw new IllegalStateException(decode(b - 1, RootDetectorLoader.encodedTable[172], RootDetectorLoader.encodedTable[42]));
        }

        try {
            if (contextDetector != null) {
                // A non-Boolean or null result fails inside the try and is rethrown as
                // RuntimeException.
                return (Boolean) contextDetector.invoke(null, SdkCore.getInstance().getContext());
            } else {
                return (Boolean) simpleDetector.invoke(null);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static final byte[] encodedTable = new byte[]{16, 51, 82, -98, 4, 1, -4, 17, 0, -14, 16, 3, -16, 6, -2, 69, -53, 0, -18, -28, 1, -4, 49, -32, -14, 16, 3, -16, 6, -2, 83, -72, -9, 84, -77, 0, -4, 85, -72, -4, 6, -10, 12, 9, -10, 4, -16, 22, 2, 12, 0, -18, -9, 34, -28, 1, -4, 4, 1, -4, 17, 0, -14, 16, 3, -16, 6, -2, 69, -59, 10, -16, -11, 3, 64, -60, 11, -17, 4, 12, -12, 0, 9, -13, 76, -52, -11, 3, -2, 2, 2, 10, -8, -5, 2, 70, -67, 4, 1, -4, 17, 0, -14, 16, 3, -16, 6, -2, 69, -35, -28, 1, -4, 49, -32, -14, 16, 3, -16, 6, -2, 42, -35, -2, 5, -26, -7, -2, 8, 2, 69, -83, 6, 80, -75, -2, 15, -2, 69, -81, 4, 1, -4, 17, 0, -14, 16, 3, -16, 6, -2, 83, -67, 4, -18, 20, 0, 2, -17, 15, 56, 15, -47, -30, -3, 1, 11, 8, -9, 8, 70, -81, 14, 5, -17, 5, 2, 53, 27, -78, 4, 9, 69, -85, 18, -12, 0, 11, -5, 2, 79, -78, 10, 71, -81, 4, 1, -4, 17, 0, -14, 16, 3, -16, 6, -2, 69, -59, 10, -16, 16, -6, 44, -72, -9, 84, -77, 0, -4, 85, -72, -4, 6, -10, 12, 9, -10, 4, -16, 22, 2, -28, 1, -4, 49, -32, -14, 16, 3, -16, 6, -2};
    private static int tableSize = 218;

    // Rebuilds an obfuscated string from the table.
    private static String decode(int lengthKey, int offset, int start) {
        byte[] table = encodedTable;
        // Output length is 86 - lengthKey and the first byte is start + 70. Each later byte is the
        // previous one minus the table entry plus 1, starting at index offset + 5. The result is
        // interned.
        byte[] bytes = new byte[86 - lengthKey];
        int last = bytes.length - 1;
        int index = offset + 4;
        int value = start + 70;
        int pos = 0;
        while (true) {
            index++;
            bytes[pos] = (byte) value;
            if (pos == last) {
                return new String(bytes, 0).intern();
            }
            pos++;
            value = value - table[index] + 1;
        }
    }
}
