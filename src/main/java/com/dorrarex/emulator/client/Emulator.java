/*
 * Loads a dex file found in the given directory, creates an object from a class in it, and
 * initialises that object reflectively with the directory, the application context and the
 * Scanner. It then looks up public scan and stop methods on the object. Any failure leaves the
 * instance or the methods null, so isAvailable reports false and scanFile and stopScan return
 * false instead of throwing. libraryName is fixed once, at class load, from the SDK level and the
 * device manufacturer.
 */
package com.dorrarex.emulator.client;

import android.content.Context;
import android.os.Build;

import com.norsavia.internal2.ParentClassLoader;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Method;

public class Emulator {

    private static final byte[] ENCODED_BYTES = { 31,-50,94,-112,-65,15,-15,-9,-5,4,4,54,-72,1,-15,14,8,-4,-22,-6,4,42,-50,-3,1,0,3,-1,-22,8,-9,-2,-6,11,-6,0,4,-17,9,-12,9,-12,60,-63,6,-20,-1,-6,-3,3,-72,1,-15,-1,60,-64,7,-21,0,8,-16,-4,5,-17,72,-58,-11,-11,6,8,-22,2,-6,65,-56,-12,0,1,-12,-9,67,-27,-30,-5,-20,2,-6,-10,-54,-15,14,50,-72,1,1,-69,15,-15,-9,-5,4,4,54,-72,1,4,-72,1,15,-15,-9,-5,4,4,1,0,-72,1};
    private static int KEY_MASK = 144;

    /**
     * A single parent loader is shared by every DexClassLoader that this class creates.
     */
    private static final ClassLoader parentClassLoader = new ParentClassLoader(ClassLoader.getSystemClassLoader());

    /**
     * Picks one of several fixed suffixes depending on whether SDK_INT is above, equal to or below
     * 21, and on manufacturer comparisons. This runs during static initialisation, so
     * ENCODED_BYTES must stay declared above it, or decode would read a null array.
     */
    private static final String libraryName = decode(ENCODED_BYTES[56], ENCODED_BYTES[0], ENCODED_BYTES[0]) + ((Build.VERSION.SDK_INT > 21) ? (Build.MANUFACTURER.equals(decode(0, 104, -ENCODED_BYTES[82])) ? decode(62, 90, 25) : decode(62, 110, 176 & 0x6E)) : (Build.VERSION.SDK_INT == 21) ? (Build.MANUFACTURER.equals(decode(0, 104, -ENCODED_BYTES[82])) ? decode(62, ENCODED_BYTES[25], ENCODED_BYTES[25] | 26) : (Build.MANUFACTURER.equals(decode(ENCODED_BYTES[21]+1, -ENCODED_BYTES[87], 34)) ? decode(62, 84, -ENCODED_BYTES[82]) : decode(62, 101, 'e' & 187))) : (decode((-ENCODED_BYTES[43]), ((-ENCODED_BYTES[43]) & 0xED), ((-ENCODED_BYTES[43]) & 0xED) & 0xF3)));

    private final Method scanFileMethod;
    private final Method stopScanMethod;

    private final Object instance;

    /**
     * The application context, not the caller's context, is handed to the loaded code.
     */
    public Emulator(File dir, Context context, Scanner scannerImpl) {
        final Object instance = createInstance(dir, context.getApplicationContext(), scannerImpl);
        this.instance = instance;
        // If creation failed, both method fields are null, which makes every later call a no-op
        // that returns false.
        if (instance != null) {
            scanFileMethod = findScanFileMethod(instance);
            stopScanMethod = findStopScanMethod(instance);
        } else {
            scanFileMethod = null;
            stopScanMethod = null;
        }
    }

    /**
     * This checks only the scan method, so stopScan can still return false on an object reported
     * as available.
     */
    public boolean isAvailable() {
        return scanFileMethod != null;
    }

    public boolean scanFile(String filePath) {
        // A null path throws even when no engine is loaded.
        if (null == filePath)
            throw new NullPointerException();

        if (scanFileMethod != null) {
            try {
                // True means only that the reflective call returned. Any exception from the loaded
                // method is swallowed and yields false.
                scanFileMethod.invoke(instance, filePath);
                return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    public boolean stopScan() {
        if (stopScanMethod != null) {
            try {
                stopScanMethod.invoke(instance);
                return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    public static String getLibraryName() {
        return libraryName;
    }

    // Decodes a string from ENCODED_BYTES.
    private static String decode(int seed, int start, int lengthOffset) {
        // The first byte is 115 - seed, and each later byte subtracts the next table entry plus 3,
        // starting at index start + 4. The length is 37 - lengthOffset, and the result is
        // interned.
        int index = start + 4;
        int count = 0;
        int value = 115 - seed;
        byte[] data = ENCODED_BYTES;
        int length = 37 - lengthOffset;
        byte[] result = new byte[length];
        while (true) {
            result[count++] = (byte) value;
            if (count == length) {
                return new String(result, 0).intern();
            }
            value = value - data[index] - 3;
            index++;
        }
    }

    private static Object createInstance(File dir, Context context, Scanner scanner) {
        Object result = null;
        // Loading is attempted only if this file exists in dir, and otherwise null is returned.
        File emulatorPath = new File(dir, decode(ENCODED_BYTES[26],KEY_MASK>>>2,(-ENCODED_BYTES[82])));
        if (emulatorPath.exists()) {
            try {
                // The app-private directory from getDir is used for optimised output, and dir is
                // the native library search path.
                final ClassLoader classLoader = new DexClassLoader(
                        emulatorPath.getAbsolutePath(),
                        context.getDir(decode(ENCODED_BYTES[9],(-ENCODED_BYTES[39]),33), 0).getAbsolutePath(),
                        dir.getAbsolutePath(),
                        parentClassLoader
                );
                final Class<?> aClass = classLoader.loadClass(decode((-ENCODED_BYTES[60]),((-ENCODED_BYTES[60])|32),ENCODED_BYTES[25]));
                // This needs a public no-argument constructor on the loaded class.
                result = aClass.newInstance();
                final Method method = aClass.getMethod(decode(ENCODED_BYTES[56],(ENCODED_BYTES[56]<<2),(ENCODED_BYTES[56]<<2)+5),
                        File.class,
                        Context.class,
                        Object.class
                );
                // The initialiser takes File, Context and Object. Any exception, including one
                // thrown from it, discards the object by resetting result to null.
                method.invoke(result, dir, context, scanner);
            } catch (Throwable ignored) {
                result = null;
            }
        }
        return result;
    }

    /**
     * getMethod finds only public methods, here one that takes a single String.
     */
    private static Method findScanFileMethod(Object instance) {
        try {
            return instance.getClass().getMethod(decode(ENCODED_BYTES[13],ENCODED_BYTES[5],23),
                    String.class
            );
        } catch (Throwable e) {
        }

        return null;
    }

    private static Method findStopScanMethod(Object instance) {
        try {
            // This looks up a public method with no parameters.
            return instance.getClass().getMethod(decode(ENCODED_BYTES[16],ENCODED_BYTES[21],33));
        } catch (Throwable e) {
        }

        return null;
    }

}
