/*
 * Reads and writes whole text files in the platform default charset. writeFile deletes any
 * existing file and writes the body fresh. readFile opens a stream and passes it to readStream,
 * which pulls it in with one read call. Both paths close their streams through closeSafely, which
 * swallows close failures and reports them as false.
 */
package com.norsavia.internal2;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

public final class FileUtils {

    private static String readStream(InputStream inputStream) throws IOException {
        try {
            // Sizes the buffer from available() and fills it with a single read call.
            byte[] data = new byte[inputStream.available()];
            inputStream.read(data);
            inputStream.close();
            return new String(data, Charset.defaultCharset());
        } finally {
            // Also closes the stream when read throws; a second close of the already closed stream
            // does nothing.
            closeSafely(inputStream);
        }
    }

    public static void writeFile(String fileBody, String path) throws IOException {
        BufferedWriter bufferedWriter = null;
        try {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
            // Opened in append mode, but the file was just deleted, so the body becomes the whole
            // content.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                    new FileOutputStream(new File(path), true),
                    Charset.defaultCharset());
            bufferedWriter = new BufferedWriter(outputStreamWriter);
            bufferedWriter.write(fileBody);
            bufferedWriter.flush();
        } finally {
            closeSafely(bufferedWriter);
        }

    }

    public static String readFile(String path) throws IOException {
        return readStream(new FileInputStream(path));
    }

    /**
     * Returns true when the argument is null or closes without error, and false when close throws
     * IOException.
     */
    public static boolean closeSafely(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
            return true;
        } catch (IOException ignored) {

        }
        return false;
    }
}
