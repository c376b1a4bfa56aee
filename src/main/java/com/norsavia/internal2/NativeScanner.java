package com.norsavia.internal2;

import android.content.pm.ApplicationInfo;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * Wraps one engine session. Every request starts with an int opcode the engine dispatches on: 0
 * counts files, 1 scans, 2 initialises, 3 stops, 4 pauses or resumes, 5 sets threads. The
 * arguments then follow in a fixed order that the engine reads back.
 */
public final class NativeScanner {
    private final SessionManager engine = new SessionManager();
    private RemoteInvocation session;

    private NativeScanner() {
    }

    public static NativeScanner create(
            DatabaseOpener opener,
            String path,
            OpenOptions settings,
            int flags,
            int freq) {
        NativeScanner scanner = new NativeScanner();
        scanner.init(opener, path, settings, flags, freq);

        return scanner;
    }

    /**
     * A response carries a success flag and, when it is set, an int status. Any status other than
     * 0 throws, with the status appended to the message. A missing flag throws too.
     */
    private void checkResult(ParsedMessage response) {
        boolean ok = response.readBoolean();
        if (ok) {
            int result = response.readInt();
            if (result != 0) {
                throw new RuntimeException(decodeString(stringTable[108], stringTable[108] | 0x15, stringTable[30])
                        + result);
            }
        } else {
            throw new RuntimeException(decodeString(34, stringTable[47], stringTable[47]));
        }
    }

    private void init(
            DatabaseOpener opener,
            String path,
            OpenOptions settings,
            int flags,
            int freq) {
        Channel stream;
        try {
            // The IOException is rethrown unchecked, so create fails rather than returning a
            // scanner without a session.
            stream = opener.openStream(settings.getFilesPath(), engine);
        } catch (IOException e) {
            throw new RuntimeException(decodeString(stringTable[29], stringTable[9] + 1, stringTable[108]));
        }

        Connection engineObject = (Connection) engine.startSession(stream);

        // session is assigned only here, and every public method below dereferences it.
        session = (RemoteInvocation) engineObject.callRemote(
                decodeString(135, stringTable[108], stringTable[108] | 0x1d));
        MessageChannel request = session.fetchResponse();
        // After opcode 2 the engine expects path, flags and freq in exactly this order.
        request.writeInt(2);
        request.writeString(path);
        request.writeInt(flags);
        request.writeInt(freq);

        ParsedMessage response = request.receive();

        checkResult(response);
    }

    /**
     * Returns true only for status 0. A response without the success flag throws instead of
     * returning false.
     */
    public boolean setThreadsCount(int threadsCount, int priority) {
        MessageChannel request = session.fetchResponse();
        request.writeInt(5);
        request.writeInt(threadsCount);
        request.writeInt(priority);
        ParsedMessage response = request.receive();
        if (response.readBoolean()) {
            return response.readInt() == 0;
        }

        throw new RuntimeException(decodeString(86, stringTable[53] - 1, stringTable[108]));
    }

    /**
     * The count comes back unchecked. A response without the success flag throws.
     */
    public int getFilesCount(String path, Vector<String> extensions) {
        MessageChannel request = session.fetchResponse();
        request.writeInt(0);
        request.writeString(path);
        request.writeList(extensions);

        ParsedMessage response = request.receive();
        if (response.readBoolean()) {
            return response.readInt();
        }

        throw new RuntimeException(decodeString(86, stringTable[53] - 1, stringTable[108]));
    }

    /**
     * A null list becomes an empty vector, so writeList never receives null.
     */
    private Vector<String> toVector(List<String> lst) {
        Vector<String> vec;
        if (lst != null) {
            vec = new Vector<String>(lst.size());
            for (String it : lst) {
                vec.add(it);
            }
        } else {
            vec = new Vector<String>(0);
        }

        return vec;
    }

    /**
     * Each entry holds three strings: source dir, native library dir and package name. A null
     * nativeLibraryDir is sent as an empty string; the other two are sent as they are.
     */
    private Vector<ValueArray> toAppInfoVector(List<ApplicationInfo> apps) {
        if (apps == null) {
            return new Vector<ValueArray>(0);
        }

        Vector<ValueArray> result = new Vector<ValueArray>();
        for (ApplicationInfo app : apps) {
            ValueArray entry = new ValueArray(3);
            entry.values[0] = app.publicSourceDir;
            entry.values[1] = app.nativeLibraryDir != null ? app.nativeLibraryDir : "";
            entry.values[2] = app.packageName;

            result.add(entry);
        }

        return result;
    }

    public int scanFolders(
            String root,
            List<String> extraExclusions,
            List<String> validArchivePasswords,  // currently unused
            List<ApplicationInfo> apps,
            int scanFlags,
            ConnectionOptions eventListener) {
        // The callback channel is opened per call and released as soon as the response is read, so
        // it lives only for this one scan.
        ChannelHandle callback = this.engine.openChannel(eventListener);
        MessageChannel req = session.fetchResponse();
        Vector<String> exclusions = toVector(extraExclusions);
        req.writeInt(1);
        req.writeInt(scanFlags);
        req.writeInt(2);
        // A null root is sent as an empty string.
        req.writeString(root != null ? root : "");
        req.writeList(exclusions);
        req.writeList(toAppInfoVector(apps));
        req.writeSession(callback);
        ParsedMessage resp = req.receive();

        callback.release();

        // Unlike the other requests, a missing success flag does not throw here; the caller gets
        // -19 instead.
        int result = -19;

        if (resp.readBoolean()) {
            result = resp.readInt();
        }

        return result;
    }

    /**
     * stop, pause and resume send their request with connect and read no response, so they report
     * no result.
     */
    public void stop() {
        MessageChannel req = session.fetchResponse();
        req.writeInt(3);
        req.connect();
    }

    public void pause() {
        MessageChannel req = session.fetchResponse();
        req.writeInt(4);
        // Opcode 4 carries a boolean: true pauses and false resumes.
        req.writeBoolean(true);
        req.connect();
    }

    public void resume() {
        MessageChannel req = session.fetchResponse();
        req.writeInt(4);
        req.writeBoolean(false);
        req.connect();
    }

    // Each output byte is the previous one plus the next table delta plus one.
    private static String decodeString(int offset, int length, int value) {
        int count = 50 - length;
        int outIndex = 0;
        byte[] table = stringTable;
        int tableIndex = 138 - offset;
        value += 70;
        byte[] buffer = new byte[count];
        count--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (table == null) {
            previous = value;
            delta = count;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                tableIndex++;
                buffer[outIndex] = (byte) value;
                if (outIndex++ == count) {
                    return new String(buffer, 0).intern();
                }
                previous = value;
                delta = table[tableIndex];
                emit = false;
                continue;
            }
            value = previous + delta + 1;
            emit = true;
        }
    }

    private static final byte[] stringTable = new byte[]{80, 79, -12, 101, 11, -3, -64, 60, -11, 20, -4, -16, 6, -62, 50,
            12, 5, -12, 12, -14, 8, 2, -3, -70, 58, 3, 2, -5, -63, 62, 7, -10, 7, -12, 10, -13, 9, -14, -5, 2, -55, 30,
            39, -10, 7, -12, -23, 15, -3, 12, -1, -10, 12, 26, 7, 2, -8, -2, -69, 83, -6, -80, 66, -3, 10, -10, 17, -10,
            -12, 18, -16, -70, 69, 2, 2, -8, 13, 26, 7, 2, -8, -2, -69, 83, -6, -80, 66, 14, -14, -5, 18, -16, -70, 44,
            39, -10, 7, -12, -23, 15, -3, 12, -1, -10, 12, 24, -4, 2, 0, 7, -10, -79, 76, 7, -10, 7, -12, 10, -13, 9,
            -14, -5, 2, 0, -2, -69, 82, -17, -3, 12, -1, -10, 12, -83, 68, 12, -1, -4, 2, 39, -10, 7, -12, 10, -13, 9,
            -14, -5, 2, 0, -2, -69, 82, -17, -3, 12, -1, -10, 12, -83, 68, 12, -1, -4, 2, -57, -27};
    private static int stringTableIndex = 216;
}
