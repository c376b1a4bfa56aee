/*
 * Wraps a remote engine, reached through a session, and exposes each operation as a numbered
 * command request. create builds the instance and runs init, which opens a channel from the
 * database opener, starts a session on it, gets the engine handle and then calls reload; every
 * other method assumes the engine is already set. Each operation follows the same exchange: get a
 * message channel from the engine, write the command number and any arguments, receive the answer,
 * and read an int code only if the answer's leading boolean is true. When no code comes back, the
 * default of -2 stays, and every method treats that as failure.
 */
package com.norsavia.antivirus.impl;

import com.norsavia.internal2.ValueArray;
import com.norsavia.internal2.DatabaseOpener;
import com.norsavia.internal2.Connection;
import com.norsavia.internal2.MessageChannel;
import com.norsavia.internal2.ParsedMessage;
import com.norsavia.internal2.Channel;
import com.norsavia.internal2.InstalledPackageInfo;
import com.norsavia.internal2.SessionManager;
import com.norsavia.internal2.RemoteInvocation;
import com.norsavia.internal2.OpenOptions;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

public final class UdsFacade
{
    private final static String className = UdsFacade.class.getSimpleName();

    // region Factory
    public static UdsFacade create(DatabaseOpener bases, String logDir, OpenOptions settings) {
        // The constructor is private, so create is the only way to get an instance, and init
        // always runs before any command is sent.
        UdsFacade result = new UdsFacade();
        result.init(bases, logDir, settings);
        return result;
    }

    private UdsFacade() { }
    private void init(DatabaseOpener bases__, String logDir_, OpenOptions settings_) {

        File dir = new File(logDir_);
        // The result of mkdirs is not checked, so init goes on even if the directory cannot be
        // created, and the path is still sent to the engine by reload.
        if (!dir.exists()) dir.mkdirs();

        bridge = new SessionManager();

        Channel baseFilePath = null;
        try {
            // An IOException while opening the channel is rethrown as an unchecked exception, so
            // create fails and no half-built instance is returned.
            baseFilePath = bases__.openStream(settings_.getFilesPath(), bridge);
        } catch (IOException e) {
            throw new RuntimeException(decodeString(encodedTable[8], seed & 0x77, encodedTable[32]).intern(), e);
        }

        session = (Connection) bridge.startSession(baseFilePath);
        engine = (RemoteInvocation) session.callRemote(decodeString(encodedTable[32], encodedTable[70], 34).intern());
        // logDir must be assigned before reload, because reload sends it as the argument of
        // command 0.
        logDir = logDir_;
        reload();
    }

    /**
     * Sends command 0 with the log directory, which (re)loads the reputation data from the bases.
     */
    public void reload() {
        // The value starts at -2, so an answer without a code counts as failure; any non-zero
        // code, including -2, throws with the code appended to the message.
        int error = -2;
        MessageChannel req = engine.fetchResponse();
        req.writeInt(0);
        req.writeString(logDir);
        ParsedMessage answer = req.receive();
        if (answer.readBoolean()) error = answer.readInt();
        if (error != 0) {
            throw new RuntimeException(decodeString(encodedTable[8], encodedTable[29], encodedTable[29] | 0x62).intern() + error);
        }
    }
    // endregion

    // region Accessors
    public boolean isReady() {
        int code = -2;
        MessageChannel request = engine.fetchResponse();
        request.writeInt(9);
        ParsedMessage response = request.receive();
        if (response.readBoolean()) code = response.readInt();

         // Only code 0 gives true; an answer with no code returns false instead of throwing.
         return code == 0;
    }

    public boolean isLoaded()
    {
        int code = -2;
        MessageChannel request = engine.fetchResponse();
        request.writeInt(10);
        ParsedMessage response = request.receive();
        if (response.readBoolean()) code = response.readInt();

        return code == 0;
    }
    // endregion

    // region Interface methods
    public UdsVerdict queryVerdict(String id) {
        UdsVerdict result = UdsVerdict.UdsError;
        MessageChannel request = engine.fetchResponse();
        request.writeInt(2);
        request.writeString(id);
        ParsedMessage response = request.receive();
        // The code is mapped by ordinal through fromInt, so 2 gives UnTrusted; both an
        // out-of-range code and an answer without a code yield UdsError.
        if (response.readBoolean()) return UdsVerdict.fromInt(response.readInt());

        return result;
    }

    public void submitScanObjects(List<InstalledPackageInfo> objects) {
        Vector<ValueArray> batch = new Vector<ValueArray>();
        for (InstalledPackageInfo x : objects) {
            // Only entries with a non-empty source directory and a trusted installer are
            // converted; if none pass, the method returns without sending any request.
            if (!x.getSourceDir().isEmpty() && x.isInstallerTrusted())
                batch.add(toNativeObject(x));
        }
        if (batch.isEmpty()) return;

        int error = -2;
        MessageChannel request = engine.fetchResponse();
        request.writeInt(6);
        // The whole filtered batch goes out in one command 6 request, so a non-zero code fails the
        // entire call and does not say which entry caused it.
        request.writeList(batch);
        ParsedMessage response = request.receive();
        if (response.readBoolean()) error = response.readInt();
        if (error != 0)
            throw new RuntimeException(decodeString(encodedTable[8], encodedTable[32], encodedTable[12]).intern() + error);
    }

    public void submitObject(InstalledPackageInfo appInfo) {
        // An entry whose installer is not trusted is skipped with no request and no error.
        if (appInfo.isInstallerTrusted()) {
            int code = -2;
            MessageChannel request = engine.fetchResponse();
            request.writeInt(7);
            request.writeArray(toNativeObject(appInfo));
            ParsedMessage response = request.receive();
            if (response.readBoolean()) code = response.readInt();
            if (code != 0) {
                throw new RuntimeException(decodeString(encodedTable[8], encodedTable[32], encodedTable[12]).intern() + code);
            }
        }
    }

    public boolean isPathExcluded(String path) {
        int error = -2;
        MessageChannel request = engine.fetchResponse();
        request.writeInt(8);
        request.writeString(path);
        ParsedMessage response = request.receive();
        if (response.readBoolean()) error = response.readInt();

        // Three outcomes: 0 returns true, -1 returns false, and any other value, including -2 for
        // a missing code, throws.
        if (error == 0) return true;
        else if (error == -1) return false;
        else
            throw new RuntimeException(decodeString(encodedTable[8], encodedTable[32], encodedTable[12]).intern() + error);
    }

    public boolean isRunning() {
        int result = -2;
        MessageChannel request = engine.fetchResponse();
        request.writeInt(11);
        ParsedMessage response = request.receive();
        if (response.readBoolean()) result = response.readInt();

        return result == 0;
    }
    // endregion

    // region Object conversion
    private static ValueArray toNativeObject(InstalledPackageInfo entry) {
        ValueArray result;

        result = new ValueArray(3);

        // Slots are filled in the order package name, source directory, installer; both submit
        // methods send arrays built here, so they all share this layout.
        result.values[0] = entry.getPackageName();
        result.values[1] = entry.getSourceDir();
        result.values[2] = entry.getInstaller();

        return result;
    }
    // endregion

    // region Maintenance
    @Override
    protected void finalize() throws Throwable {
        try {
            // The engine handle is released before the session is shut down; the null checks cover
            // an init that threw before these fields were set, and the finally block still runs
            // super.finalize if a release throws.
            if (engine != null) engine.release();
            if (session != null) session.shutdown();
        } finally {
            super.finalize();
        }
    }
    // endregion

    // region String decoding

    // Decodes an obfuscated string out of encodedTable.
    private static String decodeString(int k0, int k1, int k2) {
        byte[] encAlphabet = encodedTable;
        // The output is 46 - k1 bytes long, its first byte is 99 - 29 * k0, and reading of
        // encodedTable starts at index 115 - k2.
        int a = 99 - 29 * k0;
        int off = 115 - k2;
        int idx = 0;
        int abc = 46 - k1;
        byte[] result = new byte[abc];
        int prev = 0;
        int d = 0;
        boolean c;
        if (encAlphabet == null) {
            prev = off;
            d = abc;
            c = false;
        } else {
            c = true;
        }

        // The loop alternates two steps: store the current byte and stop once abc bytes are
        // filled, otherwise read the next table entry; then subtract that entry from the previous
        // byte and advance the offset. So byte i+1 equals byte i minus encodedTable[off + i]; for
        // example, k1 = 40 yields six bytes and reads five table entries.
        while (true) {
            if (c) {
                result[idx++] = (byte) a;
                if (idx == abc) {
                    // The String(byte[], int) constructor with a high byte of 0 turns each byte b
                    // into the char (b & 0xff).
                    return new String(result, 0);
                }
                prev = a;
                d = encAlphabet[off];
                c = false;
                continue;
            }
            a = prev + -d;
            off++;
            c = true;
        }
    }

    private final static byte[] encodedTable = {118, 7, -8, -62, -27, -8, -3, 7, 1, 68, -84, 5,
            79, -73, -5, 5, -11, 84, -53, -15, -15, 45, -27, -2, 2, -3, -1, 69, -13, 13, -69, -13, 0, 3, -3, 56, -27,
            -8, -3, 7, 1, 68, -84, 5, 79, -85, 5, 12, 3, -19, 15, 69, -73, -5, -5, -1, 19, -11, 0, 7, 1, 68, -65, -15,
            0, 4, 3, 6, 2, -19, 11, -6, 1, -5, 83, -76, 3, -10, -1, 58, 26, -12, 2, 63, -61, 10, -21, 3, 15, -7, 61,
            -51, -13, -6, 11, -13, 13, -9, -3, 2, 69, -59, -4, -3, 4, 62, -39, -15, -15, 45, -27, -2, 2, -3, -1, -27,
            -8, -3, 7, 1, 68, -84, 5, 79, -73, -5, 5, -11, 84, -53, -15, -15, 45, -27, -2, 2, -3, -1};

    private static int seed = 158;
    // endregion

    // region Properties
    private SessionManager bridge;
    private Connection session;
    /**
     * Set in init from the session; every command method calls fetchResponse on it.
     */
    private RemoteInvocation engine;
    private String logDir;
    // endregion

    /**
     * The cloud reputation of an object, by the engine's code; an unknown code is UdsError.
     */
    public enum UdsVerdict {
        Unknown, Trusted, UnTrusted, Neutral, LocalTrustedInherited, TrustedByCertificate, UdsError;

        static UdsVerdict fromInt(int code) {
            UdsVerdict[] verdicts = values();
            // Maps by declaration order, from 0 for Unknown to 5 for TrustedByCertificate; 6 is
            // UdsError's own ordinal, and negative codes or codes of 7 and above also fall back to
            // UdsError.
            return code >= 0 && code < verdicts.length ? verdicts[code] : UdsError;
        }
    }
}
