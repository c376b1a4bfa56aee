package com.norsavia.pipes;

import com.norsavia.internal2.DeviceIdUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Simple class, provides implementation of native named pipes.
 * Can write data through pipes.
 *
 * @hide
 */
public class Pipe {

    private static final String TAG = Pipe.class.getSimpleName();

    private final File fifoFile;

    /**
     * Pipe's constructor.
     *
     * @throws IOException On every IO error.
     */
    public Pipe(String pipeFile) throws IOException {
        // mkfifo is native. A false result aborts construction with an IOException whose message
        // is decoded from the table.
        fifoFile = new File(pipeFile);

        if (!mkfifo(pipeFile)) {
            byte key = encodedMessages[10];
            throw new IOException(decodeString(key, key, key).intern());
        }
    }

    /**
     * Writes from streams to pipe.
     *
     * @param inputStream - Input stream to read from there.
     * @throws IOException
     */
    public void writeFrom(InputStream inputStream) throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fifoFile);

            // Opening a FIFO for writing blocks until a reader opens the other end.
            DeviceIdUtils.copyStream(inputStream, out);
        } finally {
            // The input stream is closed here in every case, so callers must not reuse it.
            inputStream.close();
            if (out != null) {
                out.flush();
                out.close();
            }
        }
    }

    private native boolean mkfifo(String pipeFile);

    // Rebuilds a string from the difference table: each next byte is the previous one minus a table entry.
    private static String decodeString(int startKey, int lengthKey, int offsetKey) {
        byte[] table = encodedMessages;
        int count = 0;
        // Length is 2 * lengthKey + 10. For example, all keys 0 give 10 bytes built from table
        // entries 4 to 12, the whole rest of the table.
        int last = 2 * lengthKey + 10;
        int position = 3 - 2 * offsetKey;
        int value = 80 - 4 * startKey;
        byte[] decoded = new byte[last];
        last--;

        while (true) {
            position++;
            decoded[count] = (byte) value;
            if (count == last) {
                return new String(decoded, 0);
            }
            value = value - table[position];
            count++;
        }
    }

    private static final byte[] encodedMessages = {
			/*@0*/ 0x29,(byte) 0xE7,0x30,0x2D,(byte) 0xE7,(byte) 0xF9,0x0B,0x45,(byte) 0xBB,(byte) 0xF3,0x00,0x03,(byte) 0xFD
    };

}
