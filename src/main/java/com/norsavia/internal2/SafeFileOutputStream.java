package com.norsavia.internal2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A file output stream that syncs the file to the device before it closes, so that what was
 * written survives a crash right after close.
 */
public class SafeFileOutputStream extends FileOutputStream {

    private boolean closed;

    public SafeFileOutputStream(File file) throws FileNotFoundException {
        super(file);
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            flush();
            getFD().sync();
        } finally {
            super.close();
        }
    }
}
