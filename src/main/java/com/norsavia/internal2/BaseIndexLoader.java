package com.norsavia.internal2;

import java.io.File;
import java.io.IOException;

/**
 * Loads the index of the bases that BasesStorage holds, their recorded checksums, and tells
 * whether every recorded base is there unchanged.
 */
final class BaseIndexLoader {
    private static final BaseIndexLoader instance = new BaseIndexLoader();

    private BaseIndexLoader() {
    }

    static BaseIndexLoader getInstance() {
        return instance;
    }

    boolean load() {
        File basesDirectory = BasesStorage.getInstance().getBasesDirectory();
        if (basesDirectory == null) {
            return false;
        }
        try {
            return new FileCrcCache(basesDirectory.getAbsolutePath()).verify();
        } catch (IOException e) {
            return false;
        }
    }
}
