package com.norsavia.internal2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A BaseDatabase kept in a file.
 */
public final class BaseDatabaseFile implements BaseDatabase {
    private final File file;

    public BaseDatabaseFile(File file) {
        this.file = file;
    }

    @Override
    public InputStream openCertificate() throws IOException {
        return new FileInputStream(file);
    }
}
