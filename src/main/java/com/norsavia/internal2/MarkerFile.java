package com.norsavia.internal2;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Class for managing the marker file.
 */
public final class MarkerFile {

    private static final String tag = MarkerFile.class.getSimpleName();

    private static final byte[] encodedName = {125,112,25,-103,7,14,5,-17,17,8,-11,5,8,0,-7,-3,16};

    private static int seed = 184;

    private MarkerFile() {
    }

    /**
     * Deletes the marker file if it exists, releasing the licence holder first.
     *
     * @param context Context.
     */
    public static void deleteMarker(Context context) {
        File fileDir = context.getFilesDir();
        // Uses the same decode arguments as createMarker, so both methods refer to the same file
        // name.
        File file = new File(fileDir, decodeMarkerName(encodedName[13], encodedName[13], encodedName[13]).intern());
        if (file.exists()) {
            // The bootstrap is released before the file is removed. The delete result is not
            // checked, so the release can happen even if the file stays.
            LicenseHolder.release();
            file.delete();
        }
    }

    /**
     * Releases the licence holder if the SDK is initialized, otherwise creates the marker file.
     *
     * @param context Context.
     */
    public static void createMarker(Context context) {
        // When the SDK is already initialized, no file is written; the licence holder is only released.
        if (SdkCore.getInstance().isInitialized()) {
            LicenseHolder.release();
        } else {
            File fileDir = context.getFilesDir();
            File file = new File(fileDir, decodeMarkerName(encodedName[13], encodedName[13], encodedName[13]).intern());
            try {
                // createNewFile returns false if the file already exists. IOException is ignored,
                // so the caller cannot tell whether the marker was written.
                file.createNewFile();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Builds 4 * length + 14 bytes. Each byte after the first is the previous byte minus
     * table[index] plus 2.
     */
    private static String decodeMarkerName(int index, int length, int value) {
        index = 4 * index;
        index += 4;
        value = 117 - 4 * value;
        int position = -1;
        byte[] table = encodedName;
        length = 4 * length;
        length += 14;
        byte[] out = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (table == null) {
            previous = value;
            delta = index;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                position++;
                out[position] = (byte) value;
                if (position == length) {
                    return new String(out, 0);
                }
                previous = value;
                delta = table[index];
                emit = false;
                continue;
            }
            index++;
            value = previous - delta + 2;
            emit = true;
        }
    }
}
