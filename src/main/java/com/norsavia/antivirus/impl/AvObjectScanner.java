/*
 * Drives a remote scanning engine through a request/response message protocol. create builds the
 * instance and runs init, which opens the engine stream, starts a session, obtains the
 * RemoteInvocation and sends the load request; every later call relies on that engine. Each
 * operation takes a MessageChannel from the engine, writes an int opcode and its arguments, then
 * either receives a response or only connects. A response starts with a boolean that says whether
 * a result int follows, so the scan methods fall back to -19 when it is absent. Scan calls open a
 * ChannelHandle from the shared SessionManager for the request and release it afterwards.
 */
package com.norsavia.antivirus.impl;

import com.norsavia.internal2.DatabaseOpener;
import com.norsavia.internal2.Connection;
import com.norsavia.internal2.MessageChannel;
import com.norsavia.internal2.ParsedMessage;
import com.norsavia.internal2.Channel;
import com.norsavia.internal2.ObjectScanTask;
import com.norsavia.internal2.ChannelHandle;
import com.norsavia.internal2.SessionManager;
import com.norsavia.internal2.ConnectionOptions;
import com.norsavia.internal2.RemoteInvocation;
import com.norsavia.internal2.OpenOptions;
import com.norsavia.internal2.StreamToPipeTask;
import com.norsavia.pipes.Pipe;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class AvObjectScanner {
    private SessionManager objectFactory;
    private Connection proxy;
    private RemoteInvocation engine;

    private AvObjectScanner() {
    }

    /**
     * The only way to get an instance; init throws RuntimeException unless the engine answers the
     * load request with 0, so a returned scanner is loaded.
     */
    public static AvObjectScanner create(DatabaseOpener enginePlugin, String avenginePlugin, String catalogPath, String detectCatalogPath,
                  OpenOptions scanSettings, ScannerType affinity) {
        AvObjectScanner res  = new AvObjectScanner();
        res.init(enginePlugin, avenginePlugin, catalogPath, detectCatalogPath, scanSettings, affinity);
        return res;
    }

    public boolean isDetected(String objectName) {
        MessageChannel request = engine.fetchResponse();
        request.writeInt(6);
        request.writeString(objectName);
        ParsedMessage response = request.receive();
        boolean hasResult = response.readBoolean();
        // True only when the response carries a result and that result is true; a missing result
        // counts as not detected.
        return hasResult && response.readBoolean();
    }

    public void configure(int key, int value) {
        MessageChannel request = engine.fetchResponse();
        request.writeInt(3);
        request.writeInt(key);
        request.writeInt(value);
        ParsedMessage response = request.receive();
        // A missing result is ignored; only a negative result code raises an exception, so a code
        // of 0 or above passes silently.
        if (response.readBoolean()) {
            int errorCode = response.readInt();
            if (errorCode < 0) {
                throw new RuntimeException(decodeString(stringTable[74] + 1, seedValue & 0x16f,
                        stringTable[14]).intern());
            }
        }
    }

    public int queryStrings(String inData, Vector<String> settings) {
        int errorCode = 0;
        MessageChannel request = engine.fetchResponse();
        request.writeInt(0);
        request.writeString(inData);
        request.writeList(settings);
        ParsedMessage response = request.receive();
        // Returns 0 when the response holds no result.
        if (response.readBoolean()) {
            errorCode = response.readInt();
        }
        return errorCode;
    }

    public int scanStream(InputStream istream, String objectName, String pipeName,
                          String dataType, ConnectionOptions e, boolean consumeStream) {
        ChannelHandle session = null;
        try {
            Pipe pipe = new Pipe(pipeName);
            session = objectFactory.openChannel(e);
            MessageChannel request = engine.fetchResponse();
            request.writeInt(9);
            request.writeInt(2);
            request.writeString(objectName);
            request.writeString(pipeName);
            request.writeString(dataType);
            request.writeSession(session);
            request.writeBoolean(consumeStream);
            // StreamToPipeTask copies istream into the pipe whose name was written into the
            // request, while receiveAsync waits for the engine's response.
            ObjectScanTask task = new StreamToPipeTask(this, pipe, istream);
            ParsedMessage response = request.receiveAsync(task);
            // A failed copy returns -23, whatever the engine answered.
            if (task.getError() != null) {
                return -23;
            }
            int errorCode = -19;
            if (response.readBoolean()) {
                errorCode = response.readInt();
            }
            return errorCode;
        } catch (IOException ex) {
            return -6;
        } finally {
            if (session != null) {
                session.release();
            }
        }
    }

    public int scanPath(String path, int scanFlags, ConnectionOptions e) {
        ChannelHandle session = objectFactory.openChannel(e);
        MessageChannel request = engine.fetchResponse();
        request.writeInt(5);
        request.writeInt(scanFlags);
        request.writeString(path);
        request.writeSession(session);
        ParsedMessage response = request.receive();
        // The session is released right after receive, before the response is read.
        session.release();
        int errorCode = -19;
        if (response.readBoolean()) {
            errorCode = response.readInt();
        }
        return errorCode;
    }

    public int scanPaths(String path, int scanFlags, String[] exceptions,
                          ConnectionOptions e) {
        ChannelHandle session = objectFactory.openChannel(e);
        MessageChannel request = engine.fetchResponse();
        Vector<String> toExclude;
        // Null exceptions become an empty list, so writeList always receives a list.
        if (exceptions != null) {
            toExclude = new Vector<String>(exceptions.length);
            for (int i = 0; i < exceptions.length; i++) {
                toExclude.add(exceptions[i]);
            }
        } else {
            toExclude = new Vector<String>(0);
        }
        // Same framing as scanPath, using opcode 1 and placing the exclusion list between the path
        // and the session.
        request.writeInt(1);
        request.writeInt(scanFlags);
        request.writeString(path);
        request.writeList(toExclude);
        request.writeSession(session);
        ParsedMessage response = request.receive();
        session.release();
        int errorCode = -19;
        if (response.readBoolean()) {
            errorCode = response.readInt();
        }
        return errorCode;
    }

    public void release() {
        MessageChannel request = engine.fetchResponse();
        request.writeInt(7);
        // This uses connect, and no response is read here.
        request.connect();
    }

    public void setEnabled(boolean enabled) {
        MessageChannel request = engine.fetchResponse();
        // Opcode 8 with a boolean, sent with connect as release does, so no result or error is
        // read back.
        request.writeInt(8);
        request.writeBoolean(enabled);
        request.connect();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // On finalization, tears down the remote engine first and then the connection that
            // init opened.
            engine.release();
            proxy.close();
        } finally {
            super.finalize();
        }
    }

    private void init(DatabaseOpener enginePlugin, String avenginePlugin, String catalogPath, String detectCatalogPath,
                      OpenOptions scanSettings, ScannerType affinity) {
        objectFactory = new SessionManager();
        Channel stream;
        try {
            // Opens the engine stream for the configured files path; the SessionManager created
            // above is passed in and then starts the session on that stream.
            stream = enginePlugin.openStream(
                    scanSettings.getFilesPath(),
                    objectFactory);
        } catch (IOException ex) {
            throw new RuntimeException(decodeString(-stringTable[21], 94, -stringTable[1]).intern(), ex);
        }
        proxy = (Connection) objectFactory.startSession(stream);
        // Resolves the remote engine object from the connection; every request in this class goes
        // through it.
        engine = (RemoteInvocation) proxy.callRemote(decodeString(stringTable[30], -stringTable[85], stringTable[30])
                .intern());
        MessageChannel request = engine.fetchResponse();
        request.writeInt(2);
        request.writeString(avenginePlugin);
        request.writeString(catalogPath);
        request.writeString(detectCatalogPath);
        // The affinity is sent as its enum ordinal.
        request.writeInt(affinity.ordinal());
        ParsedMessage response = request.receive();
        // -2 stands for a response with no result; any code other than 0 ends in an exception with
        // the code appended to the message.
        int resultCode = -2;
        if (response.readBoolean()) {
            resultCode = response.readInt();
            if (resultCode == 0) {
                return;
            }
        }
        throw new RuntimeException(decodeString(stringTable[5], stringTable[30], -stringTable[1]).intern() + resultCode);
    }

    private static final byte[] stringTable = new byte[]{6,-29,-128,-10,26,7,2,-8,-2,-69,83,-6,-80,66,14,-14,-5,18,-16,-70,82,-17,-3,12,-1,-10,12,24,-4,2,0,7,-10,-79,68,12,-1,-4,2,-83,72,4,-79,83,-13,-4,-70,77,-14,18,-12,12,-18,-70,79,-16,16,1,11,-3,-64,60,-11,20,-4,-16,6,-62,50,12,5,-12,12,-14,8,2,-3,-70,58,3,2,-5,-63,18,52,-40,18,7,-6,-3,16,-34,15,-3,12,-1,-10,12,26,7,2,-8,-2,-69,83,-6,-80,66,14,-14,-5,18,-16,-70,82,-17,-3,12,-1,-10,12,-83,12,-14,68,12,-1,-4,2,-57,-27};
    private static int seedValue = 215;

    // Builds a string from the table: each byte is the previous one plus the next table entry plus one
    private static String decodeString(int lengthKey, int offsetKey, int valueKey) {
        int index = -1;
        int last = 41 - lengthKey;
        int value = 99 - valueKey;
        byte[] table = stringTable;
        int position = 97 - offsetKey;
        byte[] result = new byte[last];
        last--;
        if (table == null) {
            value = value + position + 1;
        }
        while (true) {
            index++;
            position++;
            result[index] = (byte) value;
            if (index == last) {
                return new String(result, 0);
            }
            value = value + table[position] + 1;
        }
    }

    /**
     * Which of the engine's scanners a scanner uses; the engine gets the ordinal.
     */
    public enum ScannerType {
        /**
         * Order matters: init sends the ordinal, so reordering these constants changes the value
         * the engine receives.
         */
        OnDemand,
        OnAccsess
    }
}
