/*
 * Replaces the file at path with the ticket's bytes, deleting any old file first and stamping its
 * modification time after the write. Every exception is swallowed, so callers get no sign of
 * failure.
 */
package com.norsavia.internal2;

import java.io.File;

/**
 * Writes ticket data to a file.
 */
public final class SecureFileWriter {

    private static final String TAG = SecureFileWriter.class.getSimpleName();

    public static void saveToFile(final Ticket ticket, final String path) {
        try {
            final File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();

            // Readability is switched off only for the write and is restored in finally, even when
            // writeBytes throws.
            file.setReadable(false);
            try {
                FileUtils2.writeBytes(ticket.getTicketData(), file);
                file.setLastModified(System.currentTimeMillis());
            } finally {
                file.setReadable(true);
            }
        } catch (Exception e) {
            // failures are ignored
        }
    }

    private SecureFileWriter() {
    }
}
