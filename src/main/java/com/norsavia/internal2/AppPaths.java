/*
 * Resolves two directories once at construction and serves file names under them. The constructor
 * takes the native library directory from the loader held by NativeLoaderHolder and falls back to
 * the package's nativeLibraryDir. If the watchdog file is absent there, it switches to a fixed
 * decoded path. The files path is a decoded subdirectory of the app's files directory. The getters
 * read the private paths array, and each name is rebuilt on every call by decodeText from the
 * shared byte table.
 */
package com.norsavia.internal2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.dorrarex.components.watchdog.WatchDog;

import java.io.File;

public class AppPaths implements OpenOptions {
    @Override
    public String getFilesPath() {
        // paths[1] is the files-directory path fixed by the constructor.
        return paths[1];
    }

    public String getNativeLibraryDir() {
        return paths[0];
    }

    private final String[] paths;

    public String getNativeLibraryFile(){
        // Picks one of two decoded library names depending on whether the device is below Jelly
        // Bean, and appends it to the native library directory with no separator inserted between
        // them.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) ? paths[0] + decodeText(66, encodedTable[54], encodedTable[20]) : paths[0] + decodeText(encodedTable[26], encodedTable[54], encodedTable[28] - 1) ;
    }

    public AppPaths(Context context){
        String internalStorageDir = context.getFilesDir().getAbsolutePath() + File.separator + decodeText(encodedTable[17], -encodedTable[22], -encodedTable[16]);


        String nativeLibraryPath = NativeLoaderHolder.getLoader().getLibraryPath();

        if (TextUtils.isEmpty(nativeLibraryPath)) {
            nativeLibraryPath = resolveNativeLibraryDir(context);
        }

        // The watch file is the test that the chosen directory is usable; when it is missing, the
        // path is replaced outright rather than retried with the other source.
        if (!new File(nativeLibraryPath, WatchDog.watchFileName).exists()) {
            int indexSeed = encodedTable[0] + 1;
            int valueSeed = encodedTable[28] - 1;
            nativeLibraryPath = decodeText(indexSeed, valueSeed, valueSeed | 0xa);
        }

        // The getters depend on this order: index 0 is the native library directory and index 1
        // the files path.
        paths = new String[]{nativeLibraryPath, internalStorageDir};
    }

    private String resolveNativeLibraryDir(Context context) {
        String libraryDir;
        try {
            PackageManager manager = context.getPackageManager();
            ApplicationInfo applicationInfo = manager.getApplicationInfo(context.getPackageName(), 0);
            libraryDir =  applicationInfo.nativeLibraryDir;
        } catch (PackageManager.NameNotFoundException e) {
            // The package being asked about is the app's own, so the checked exception is rethrown
            // unchecked and construction fails.
            throw new RuntimeException(e);
        }

        return libraryDir;
    }

    public String getSecondaryLibraryName() {
        // magic is a mutable static, so this first seed is recomputed on each call.
        return decodeText(magic & 0x7a, 72, encodedTable[12]);
    }

    public String getAuxiliaryName(){
        return decodeText(41, 52, encodedTable[12]);
    }

    private static final byte[] encodedTable = new byte[]{55, 29, 116, 114, 3, 7, -2, -17, 8, -3, 17, -24, 5, 9, -11, 15, -13, 19, -17, 7, 4, 55, -69, 4, 15, -14, -1, 4, 1, -3, -2, 22, -19, 17, -5, 4, -11, 8, 8, -20, -1, 19, -17, -2, 15, 1, -12, 2, 63, -51, -21, 3, 15, -7, 61, -30, 11, -20, 7, 11, -5, -68, -6, 6, -1, 15, -8, 62, -61, 3, 7, 3, 7, -2, -17, 8, -3, 17, -24, 5, 9, -11, 15, -13, 68, -69, 4};
    private static int magic = 159;

    // Rebuilds an obfuscated string from the delta table.
    private static String decodeText(int indexSeed, int valueSeed, int lengthSeed) {
        // Reads the table as deltas: the first output byte is valueSeed + 47, each following byte
        // is the previous one minus table[index], and reads start at table[indexSeed + 5]; the
        // output length is 21 - lengthSeed, which must be at least 1.
        int value = valueSeed + 47;
        int index = indexSeed + 4;
        byte[] table = encodedTable;
        int last = 21 - lengthSeed;
        int pos = -1;
        byte[] out = new byte[last];
        last--;
        int previous = 0;
        int delta = 0;
        int emit;
        if (table == null) {
            previous = value;
            delta = index;
            emit = 0;
        } else {
            emit = 1;
        }
        while (true) {
            if (emit != 0) {
                index++;
                pos++;
                out[pos] = (byte) value;
                if (pos == last) {
                    // The high-byte String constructor maps each byte to a char in 0 to 255, so no
                    // charset is involved; the result is interned.
                    return new String(out, 0).intern();
                }
                previous = value;
                delta = table[index];
                emit = 0;
                continue;
            }
            value = previous + -delta;
            emit = 1;
        }
    }
}
