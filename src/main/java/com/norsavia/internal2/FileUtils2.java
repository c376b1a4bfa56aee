package com.norsavia.internal2;

import com.dorrarex.components.io.NotEnoughDiskSpaceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Filesystem related utils.
 */
public final class FileUtils2
{


    /**
     * Copies given file to destination.
     *
     * @param fileFrom - File to copy.
     * @param fileTo   - Destination file.
     * @throws IOException
     */
    public static void copyFile(File fileFrom, File fileTo) throws IOException {
        // Both streams are closed even when opening the output or copying fails.
        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            input = new FileInputStream(fileFrom);
            output = new FileOutputStream(fileTo);
            StreamUtils.copy(input, output);
        } finally {
            StreamUtils.closeQuietly(input);
            StreamUtils.closeQuietly(output);
        }
    }

    /**
     * Deletes given directory and all contents.
     *
     * @param dir - directory to delete.
     */
    public static void deleteRecursively(File dir) {
        if (!dir.exists()) {
            return;
        }
        // Children are removed before their directory, because a non-empty directory cannot be
        // deleted. Delete results are not checked.
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                deleteRecursively(file);
            } else {
                file.delete();
            }
        }
        dir.delete();
    }

    /**
     * Stores byte array to file
     *
     * @param array Byte array to store
     * @param file  File to put data
     * @throws IOException On every IO error
     */
    public static void writeBytes(byte[] array, File file) throws IOException {
        // Passing false truncates existing content instead of appending to it.
        FileOutputStream outputStream = new FileOutputStream(file, false);
        try {
            outputStream.write(array);
            outputStream.flush();
        } finally {
            outputStream.close();
        }
    }

    private static final long SIZE_OF_BLOCK = (512 * 1024); //512 kb

    public static File createFileWithSpaceCheck(File sdcard, String fileName, long fileSize, boolean deleteExisting)
            throws IOException {
        if (!sdcard.exists()) {
            sdcard.mkdirs();
        }
        // Requires ten 512 KB blocks (5 MB) beyond fileSize. For example, a 1 MB file needs 6 MB
        // of usable space.
        long size = fileSize + SIZE_OF_BLOCK * 10; //leave some space
        if (sdcard.getUsableSpace() < size) {
            throw new NotEnoughDiskSpaceException();
        }
        File file = new File(sdcard, fileName);

        // With deleteExisting false, an existing file is kept. createNewFile then returns false,
        // and the existing file is returned.
        if (deleteExisting && file.exists()) {
            file.delete();
        }

        file.createNewFile();

        return file;
    }

    public static void syncAndClose(FileOutputStream fos)
    {
        if (fos != null) {
            try {
                // Forces written data to the device before closing. IO errors from either call are
                // ignored.
                fos.getFD().sync();
                fos.close();
            } catch (IOException e) {}
        }
    }
}
