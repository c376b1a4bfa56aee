package com.norsavia;

import com.norsavia.shared.iface.ServiceState;
import com.norsavia.shared.iface.ServiceStateStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The host's part: the storage that a host hands to the SDK, kept in one file. A missing file
 * reads as an empty stream; a write goes to a temporary file that then replaces the old one.
 */
public final class FileStateStorage implements ServiceStateStorage {
    private final File file;

    public FileStateStorage(File file) {
        this.file = file;
    }

    @Override
    public void read(ServiceState state) throws IOException {
        if (!file.exists()) {
            state.load(new ByteArrayInputStream(new byte[0]));
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            state.load(in);
        }
    }

    @Override
    public void write(ServiceState state) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        state.save(bytes);
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            bytes.writeTo(out);
            out.getFD().sync();
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("cannot replace " + file);
        }
    }
}
