/*
 * Client for a filter database served over a remote session. open builds a SessionManager, opens a
 * channel through the DatabaseOpener, starts a session and asks it to open the file, and every
 * later call reuses that session. Each request is a MessageChannel carrying an int opcode (0 open,
 * 1 remove, 2 optimize, 3 export, 4 import, 5 count, 6 delete all, 7 update, 8 enabled) plus its
 * arguments. receive() then returns a ParsedMessage whose leading boolean says whether a result
 * value follows. Instances come only from open, which throws unless the server reports 0.
 */
package com.norsavia.internal2;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

final class FilterDatabase {
    private final File file;
    private Connection connection;
    private RemoteInvocation session;
    private SessionManager environment;


    private FilterDatabase(File filePath) {
        file = filePath;
    }


    public static FilterDatabase open(DatabaseOpener loader, String filePath, OpenOptions scanSettings) {
        FilterDatabase database = new FilterDatabase(new File(filePath));
        database.initialize(loader, scanSettings);
        return database;
    }


    private void initialize(DatabaseOpener loader, OpenOptions scanSettings) {
        environment = new SessionManager();
        Channel stream;

        try {
            stream = loader.openStream(scanSettings.getFilesPath(), environment);
        } catch (IOException ioex) {
            // An I/O failure while opening the channel is rethrown unchecked, with the IOException
            // kept as the cause.
            throw new RuntimeException(decodeString(29, -encodedTable[37], encodedTable[0]), ioex);
        }

        connection = (Connection) environment.startSession(stream);
        session = (RemoteInvocation) connection.callRemote(decodeString(encodedTable[67], encodedTable[94], encodedTable[73]));

        MessageChannel request = session.fetchResponse();
        request.writeInt(0);
        request.writeString(file.getAbsolutePath());

        ParsedMessage response = request.receive();
        // -2 stays as the reported code when the reply carries no result. Only a result of exactly
        // 0 counts as opened, and any other value is appended to the exception message.
        int result = -2;

        if (response.readBoolean()) {
            result = response.readInt();
            if (result == 0) {
                return;
            }
        }

        throw new RuntimeException(decodeString(29, encodedTable[67], encodedTable[67] | 91) + result);
    }


    public void optimize() {
        MessageChannel request = session.fetchResponse();
        request.writeInt(2);
        request.receive();
    }


    public int removeNumber(String number) {
        // -3 is returned when the reply says no result follows; otherwise the server's int is
        // passed back unchanged.
        int result = -3;
        MessageChannel request = session.fetchResponse();
        request.writeInt(1);
        request.writeString(number);
        ParsedMessage response = request.receive();

        if (response.readBoolean()) {
            result = response.readInt();
        }

        return result;
    }


    public boolean isEnabled() {
        boolean result = false;
        MessageChannel request = session.fetchResponse();
        request.writeInt(8);
        ParsedMessage response = request.receive();

        if (response.readBoolean()) {
            result = response.readBoolean();
        }

        return result;
    }


    public int exportFilter(String destFolderPath, String fileName) {
        int result = -3;

        // Passes the destination folder as the file whose length is sized and the database file as
        // the one whose volume free space is read. 28 is returned without contacting the session.
        if (!hasEnoughSpace(new File(destFolderPath), file)) {
            // not enough free space
            return 28;
        }

        MessageChannel request = session.fetchResponse();
        request.writeInt(3);
        request.writeString(destFolderPath);
        request.writeString(fileName);
        ParsedMessage response = request.receive();

        if (response.readBoolean()) {
            result = response.readInt();
        }

        return result;
    }


    public int importFilter(String sourceFolder, String fileName) {
        int result = -3;

        if (!hasEnoughSpace(new File(file, sourceFolder), new File(fileName))) {
            // not enough free space
            return 28;
        }

        MessageChannel request = session.fetchResponse();
        request.writeInt(4);
        request.writeString(sourceFolder);
        // A null or empty fileName is replaced by a fixed built-in name before it is sent.
        request.writeString(TextUtils.isEmpty(fileName) ? decodeString(53, 0x35 & 0xee, encodedTable[0]) : fileName);
        ParsedMessage response = request.receive();

        if (response.readBoolean()) {
            result = response.readInt();
        }
        return result;
    }


    public long getCount() {
        long record_count = queryCount();
        // The -3 sentinel and any negative count from the server are both reported as 0 records.
        return record_count < 0 ? 0 : record_count;
    }


    private long queryCount() {
        long itemCount = -3;
        MessageChannel request = session.fetchResponse();
        request.writeInt(5);
        ParsedMessage response = request.receive();

        if (response.readBoolean()) {
            itemCount = response.readLong();
        }

        return itemCount;
    }


    /**
     * The channel handle is released right after the reply arrives and before the reply is parsed.
     * A reply without a result is ignored, while a negative result throws.
     */
    public synchronized void updateRecord(ConnectionOptions source, int recordId, int flags) {
        MessageChannel request = session.fetchResponse();
        ChannelHandle holder = environment.openChannel(source);
        request.writeInt(7);
        request.writeSession(holder);
        request.writeInt(flags);
        request.writeInt(recordId);
        ParsedMessage response = request.receive();
        holder.release();
        boolean success = response.readBoolean();

        if (success) {
            int result = response.readInt();

            if (result < 0) {
                throw new RuntimeException(decodeString(encodedTable[48], encodedTable[15], encodedTable[6]));
            }
        }
    }


    public void deleteAll() {
        MessageChannel request = session.fetchResponse();
        request.writeInt(6);
        ParsedMessage response = request.receive();
        boolean success = response.readBoolean();

        if (success) {
            int result = response.readInt();

            if (result < 0) {
                throw new RuntimeException(decodeString(encodedTable[48], encodedTable[15], encodedTable[6]));
            }
        }
    }


    /**
     * Releases the session before shutting down the connection, and calls the superclass finalizer
     * even if either step throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            session.release();
            connection.shutdown();
        } finally {
            super.finalize();
        }
    }


    // true if the destination's volume has room for the source plus a 512 KiB reserve
    private static boolean hasEnoughSpace(File source, File destination) {
        // For a 1,000,000-byte source the volume needs more than 1,524,288 free bytes, and an
        // equal amount fails because the comparison is strict. A missing source has length 0, so
        // it needs only the 524,288-byte reserve.
        return ((destination.getFreeSpace() > (source.length() + 512 * 1024)));
    }


    private static final byte[] encodedTable = {34, -127, 35, 11, -3, -64, 60, -11, 20, -4, -16,
            6, -62, 50, 12, 5, -12, 12, -14, 8, 2, -3, -70, 58, 3, 2, -5, -63, 34, 35, -21, 16, -18, 12, 5, -12, 4, -10,
            26, 7, 2, -8, -2, -69, 83, -6, -80, 66, 14, -14, -5, 18, -16, -70, 48, 35, -21, 16, -18, 12, 5, -12, 4, -10,
            24, -4, 2, 0, 7, -10, -79, 68, 12, -1, -4, 2, -83, 72, 4, -79, 83, -13, -4, -70, 77, -14, 18, -12, 12, -18,
            -70, 79, -16, 16, 1, 26, 7, 2, -8, -2, -69, 83, -6, -80, 66, 14, -14, -5, 18, -16, -70, 48, 35, -21, 16,
            -18, 12, 5, -12, 4, -10, -70, 12, -14, 68, 12, -1, -4, 2, -57, -27};


    private static int seed = 146;


    // Rebuilds a string from the delta-encoded table
    private static String decodeString(int start, int lengthOffset, int index) {
        // The first table byte read is at index + 4, because index is raised by 3 here and
        // pre-incremented before each read.
        index += 3;
        // The output has 37 - lengthOffset bytes. The first byte is 99 - start, and each later
        // byte adds the next table entry plus one to the previous value.
        byte[] data = new byte[37 - lengthOffset];
        int value = 99 - start;
        for (int i = 0; ; ) {
            data[i] = (byte) value;
            if (++i == data.length) {
                // new String(bytes, 0) widens each byte into a char with a zero high byte, and the
                // result is interned.
                return new String(data, 0).intern();
            }
            value += encodedTable[++index] + 1;
        }
    }
}
