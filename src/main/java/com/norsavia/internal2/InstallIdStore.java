package com.norsavia.internal2;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.UUID;

/*
 * Unique identifier of the app installation, kept in a file in the app's files directory.
 */
public final class InstallIdStore {
    /**
     * Process-wide cache, which stays null until the first successful getInstallId call.
     */
    private static String installId;

    private static final byte[] nameBytes = {44, 47, -126, -90, -8, 5, 15, -22, 0, 12, 5, 54, -54, 3, -19};

    private static final int mask = 49;

    private InstallIdStore() {
    }

    public static String getInstallId(Context context) {
        if (installId == null) {
            synchronized (InstallIdStore.class) {
                // Checked again inside the lock so that concurrent first calls create or read the
                // file only once.
                if (installId == null) {
                    File idFile = new File(
                            context.getFilesDir(),
                            decodeText(mask & 7, mask & 7, mask & 7).intern()
                    );
                    try {
                        // A missing file leads to a new id being written; otherwise the stored id
                        // is reused.
                        if (!idFile.exists()) {
                            installId = writeNewId(idFile);
                        } else {
                            installId = readIdFile(idFile);
                        }
                    } catch (Exception e) {
                        // Any IO failure is rethrown unchecked and installId stays null, so the
                        // next call retries.
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return installId;
    }

    private static String readIdFile(File f) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(f,
                decodeText(nameBytes[8], nameBytes[8], nameBytes[8]).intern()
        );
        // Reads the whole file without trimming or checking it, so an empty file yields an empty
        // id.
        byte[] buf = new byte[(int) raf.length()];
        raf.readFully(buf);
        raf.close();
        // Decoding uses the default charset, matching writeNewId, so the id round-trips.
        return new String(buf, Charset.defaultCharset());
    }

    private static String writeNewId(File f) throws IOException {
        FileOutputStream stream = new SafeFileOutputStream(f);
        // Locale.US keeps the uppercasing independent of the device locale.
        String id = UUID.randomUUID().toString().toUpperCase(Locale.US);
        stream.write(id.getBytes(Charset.defaultCharset()));
        stream.close();
        return id;
    }

    // Decodes a string from nameBytes
    private static String decodeText(int lengthFactor, int valueFactor, int indexFactor) {
        // Table reads start at 15 - 11 * indexFactor, the output is 11 * lengthFactor + 1 bytes
        // long, and the first byte is 114 - 7 * valueFactor.
        int index = 15 - 11 * indexFactor;
        int length = 11 * lengthFactor;
        length++;
        byte[] source = nameBytes;
        int value = 114 - 7 * valueFactor;
        int position = 0;
        byte[] result = new byte[length];
        int previous = 0;
        int delta = 0;
        int ready;
        if (source == null) {
            previous = index;
            delta = value;
            ready = 0;
        } else {
            ready = 1;
        }
        // Each step writes a byte and then subtracts the next table entry from it to get the
        // following byte; the loop stops after length bytes.
        while (true) {
            if (ready != 0) {
                int current = position;
                position++;
                result[current] = (byte) value;
                if (position == length) {
                    return new String(result, 0);
                }
                previous = value;
                delta = source[index];
                ready = 0;
                continue;
            }
            index++;
            value = previous + -delta;
            ready = 1;
        }
    }
}
