package com.norsavia.internal2;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Makes the SDK's data directory (the bases) before anything reads or writes in it.
 */
final class StorageInitializer {

    void init(Context context, int flags, String path) throws IOException {
        File dir = new File(path);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create the data directory " + path);
        }
    }
}
