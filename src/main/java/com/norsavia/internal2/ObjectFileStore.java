/*
 * Persists Serializable objects through a side file whose path is the target's absolute path plus
 * a suffix from decodeString. writeSafely lets a FileStreamCodec fill the side file; if it is
 * non-empty, the method deletes the target and renames the side file over it. readSafely reads the
 * target, or the side file when the target is empty and the side file is not. save and load wrap
 * both with an ObjectStreamCodec. Every method synchronizes on the class, so saves and loads in
 * one process never interleave.
 */
package com.norsavia.internal2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

public final class ObjectFileStore {

    public static synchronized <T extends Serializable> boolean save(File file, T object) {
        return writeSafely(file, new ObjectStreamCodec<T>(object));
    }

    public static synchronized <T extends Serializable> T load(File file) {
        ObjectStreamCodec<T> codec = new ObjectStreamCodec<T>();
        if (readSafely(file, codec)) {
            return codec.getValue();
        }
        return null;
    }

    public static synchronized boolean writeSafely(File file, FileStreamCodec codec) {
        // Writing goes to the side file first, so the target stays as it was if the codec throws.
        File tempFile = new File(file.getAbsolutePath() + decodeString(0, -1, 0).intern());
        boolean fileWritten = false;

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(tempFile);
            codec.writeTo(outputStream);
            fileWritten = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException ignored) {
                    // A failed flush or close marks the write as failed even though the codec
                    // finished.
                    fileWritten = false;
                }
            }
        }

        if (fileWritten) {
            // An empty side file is not moved and the target is kept, yet the method still returns
            // true.
            if (tempFile.length() > 0) {
                if (file.exists()) {
                    // If the old target cannot be deleted, the side file stays in place and false
                    // is returned.
                    if (!file.delete()) {
                        return false;
                    }
                }
                tempFile.renameTo(file);
            }
            return true;
        } else {
            return false;
        }
    }

    public static synchronized boolean readSafely(File file, FileStreamCodec codec) {
        final File tmpFile = new File(file.getAbsolutePath() + decodeString(0, -1, 0).intern());
        boolean fileRead = false;
        File currFile;
        // length() is 0 for a missing file too, so the side file is chosen when the target is
        // absent or empty and the side file has content. That is the state left by a write stopped
        // between delete and rename.
        if (file.length() == 0 && tmpFile.exists() && tmpFile.length() > 0) {
            currFile = tmpFile;
        } else {
            currFile = file;
        }
        // A missing file returns false without calling the codec.
        if (currFile.exists()) {
            FileInputStream inputStream = null;

            try {
                inputStream = new FileInputStream(currFile);
                codec.readFrom(inputStream);
                fileRead = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException ignored) {

                }
            }
        }
        return fileRead;
    }

    /**
     * Builds 4-3*lengthFactor bytes beginning at 3*charOffset+46. Each later byte adds
     * keyBytes[keyIndex]+31. keyIndex is raised once before its first use, so the first key read
     * is the argument plus 5. The arguments (0, -1, 0) used here give four bytes built from
     * keyBytes 4 to 6.
     */
    private static String decodeString(int charOffset, int keyIndex, int lengthFactor)
    {
        int index = 0;
        keyIndex += 4;
        int value = 3 * charOffset + 46;
        int last = 4 - 3 * lengthFactor;
        byte[] key = keyBytes;
        byte[] result = new byte[last];
        last--;
        while (true)
        {
            result[index] = (byte) value;
            keyIndex++;
            if (index == last)
            {
                return new String(result, 0);
            }
            index++;
            value = value + key[keyIndex] + 31;
        }
    }

    private static final byte[] keyBytes = new byte[] {
        50, 9, 100, -86, 39, -38, -28
    };
    private static int seed = 108 + 77;
}
