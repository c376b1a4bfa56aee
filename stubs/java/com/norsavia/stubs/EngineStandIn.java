package com.norsavia.stubs;

import com.norsavia.internal2.ByteBufferMessage;
import com.norsavia.internal2.MessageHeader;
import com.norsavia.internal2.ProtocolWriter;
import com.norsavia.internal2.RemotingChannel;
import com.norsavia.internal2.SessionKey;
import com.norsavia.internal2.ValueArray;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Stand-in for the maker's engine process (not the SDK's own code). The project reaches the engine
 * over its own remoting protocol on a local socket (ScanBackend, LocalSocketChannel,
 * RemotingChannel); ShadowLocalSocket hands each socket to serve(), which answers the frames on
 * its own thread with the project's MessageHeader, ByteBufferMessage and ProtocolWriter.
 *
 * The service behind a socket is the one of the project class that opened it (the names that the
 * code hides are never read). Services: bases (a fixed set of records: the test marker),
 * quarantine (real file copies and moves under the quarantine folder, with an index file), cloud
 * reputation (nothing known, nothing ready) and the real-time monitor (its lists of watched
 * folders and exclusions, and the detection callback it is given). Every request gets an answer.
 */
public final class EngineStandIn {
    /** The test marker: a file that holds these bytes is a threat for the stand-in. */
    public static final byte[] MARKER = "NORSAVIA-STAND-IN-TEST-MARKER".getBytes(StandardCharsets.US_ASCII);
    /** The virus name the stand-in gives a marked object. */
    public static final String VIRUS_NAME = "StandIn.Test.Marker";
    /** Records in the stand-in's bases: the one marker signature. */
    public static final int BASES_RECORDS = 1;

    private static final String[] CLIENTS = {"BasesStorage", "FilterDatabase", "UdsFacade", "ScanSession"};

    private EngineStandIn() {
    }

    /** The engine client among the callers, by simple class name; "" if none. */
    static String callerService() {
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            String name = element.getClassName();
            name = name.substring(name.lastIndexOf('.') + 1);
            for (String client : CLIENTS) {
                if (client.equals(name)) {
                    return client;
                }
            }
        }
        return "";
    }

    static void serve(String service, InputStream in, OutputStream out) {
        Thread thread = new Thread(new Link(service, in, out), "engine-stand-in-" + service);
        thread.setDaemon(true);
        thread.start();
    }

    private static Service create(String kind) {
        switch (kind) {
            case "BasesStorage":
                return new Bases();
            case "FilterDatabase":
                return new Quarantine();
            case "ScanSession":
                return new Monitor();
            default:
                return new Reputation();
        }
    }

    /** One remote object: op is the request's first int, out the answer after the status flag. */
    interface Service {
        void call(int op, ByteBufferMessage in, ProtocolWriter out, Link link) throws IOException;
    }

    /** One socket: reads the client's frames and answers them in order. */
    static final class Link implements Runnable {
        private final String kind;
        private final DataInputStream in;
        private final OutputStream out;
        private final Map<Integer, Service> services = new HashMap<>();
        private int nextId = 1;
        private int nextRequest = 1;
        private MessageHeader header;

        Link(String kind, InputStream in, OutputStream out) {
            this.kind = kind;
            this.in = new DataInputStream(in);
            this.out = out;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    ByteBufferMessage message = read();
                    if (header.command == 0) {
                        handle(header, message);
                    }
                }
            } catch (IOException e) {
                // the client closed the socket
            }
        }

        private ByteBufferMessage read() throws IOException {
            byte[] head = new byte[24];
            in.readFully(head);
            header = new MessageHeader();
            header.readFrom(ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN));
            byte[] payload = new byte[header.payloadSize];
            in.readFully(payload);
            return new ByteBufferMessage(ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN));
        }

        private void handle(MessageHeader request, ByteBufferMessage message) throws IOException {
            int op = message.readInt();
            if (request.argument == 0) {
                if (op == 0) {
                    // open a remote object: the answer is its key
                    message.readString();
                    int id = nextId++;
                    services.put(id, create(kind));
                    ByteBuffer key = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
                    MessageHeader answer = new MessageHeader(request.status, 1, 0, false);
                    answer.setPayloadSize(16);
                    answer.writeTo(key);
                    key.putInt(9).putInt(8).putInt(id).putInt(0);
                    send(key);
                } else if (op == 1) {
                    services.remove(message.readKey().sessionId);
                }
                return;
            }
            Service service = services.get(request.argument);
            ProtocolWriter answer = new ProtocolWriter((RemotingChannel) null);
            if (service != null) {
                service.call(op, message, answer, this);
            }
            if (request.status != 0) {
                answer.setHeader(new MessageHeader(request.status, 1, request.argument, request.notify));
                send(answer.toBuffer());
            }
        }

        private void send(ByteBuffer buffer) throws IOException {
            out.write(buffer.array(), 0, buffer.position());
            out.flush();
        }

        /** Calls the client's callback object and waits for its answer. */
        ByteBufferMessage callBack(SessionKey key, ProtocolWriter request) throws IOException {
            int id = nextRequest++;
            request.setHeader(new MessageHeader(id, 0, key.sessionId, key.secure));
            send(request.toBuffer());
            while (true) {
                ByteBufferMessage message = read();
                if (header.command == 1 && header.status == id) {
                    return message;
                }
            }
        }
    }

    /** The bases: ops 0 and 1 check a bases folder, op 2 tells the record count. */
    static final class Bases implements Service {
        @Override
        public void call(int op, ByteBufferMessage in, ProtocolWriter out, Link link) {
            if (op == 0 || op == 1) {
                File folder = new File(in.readString());
                out.writeInt(folder.isDirectory() ? 0 : 2);
            } else if (op == 2) {
                out.writeInt(BASES_RECORDS);
            } else {
                out.writeInt(0);
            }
        }
    }

    /** Cloud reputation: the cloud is out of reach, so nothing is known and nothing is ready. */
    static final class Reputation implements Service {
        @Override
        public void call(int op, ByteBufferMessage in, ProtocolWriter out, Link link) {
            out.writeInt(op == 0 || op == 6 || op == 7 ? 0 : -1);
        }
    }

    /**
     * The real-time monitor: ops 11 and 13 add and remove a watched folder with its flags, 12 and
     * 14 an exclusion, 15 and 16 list them; 6 gives the detection callback, 5 asks if it is on.
     */
    static final class Monitor implements Service {
        private final Map<String, Integer> folders = new java.util.LinkedHashMap<>();
        private final List<String> exclusions = new ArrayList<>();
        SessionKey callback;

        @Override
        public void call(int op, ByteBufferMessage in, ProtocolWriter out, Link link) {
            switch (op) {
                case 5:
                    out.writeBoolean(true);
                    return;
                case 6:
                    callback = in.readKey();
                    break;
                case 11: {
                    String folder = in.readString();
                    folders.put(folder, in.readInt());
                    break;
                }
                case 12:
                    exclusions.add(in.readString());
                    break;
                case 13:
                    folders.remove(in.readString());
                    break;
                case 14:
                    exclusions.remove(in.readString());
                    break;
                case 15: {
                    Vector<ValueArray> items = new Vector<>();
                    for (Map.Entry<String, Integer> folder : folders.entrySet()) {
                        ValueArray item = new ValueArray(2);
                        item.values[0] = folder.getKey();
                        item.values[1] = folder.getValue();
                        items.add(item);
                    }
                    out.writeInt(0);
                    out.writeList(items);
                    return;
                }
                case 16:
                    out.writeInt(0);
                    out.writeList(new Vector<>(exclusions));
                    return;
                default:
                    break;
            }
            out.writeInt(0);
        }
    }

    /**
     * The quarantine: a folder that holds each object under its quarantine name, and an index file
     * with one line per object: name, file name, folder, virus name, catch time in seconds.
     */
    static final class Quarantine implements Service {
        private File folder;
        private final List<String[]> records = new ArrayList<>();

        @Override
        public void call(int op, ByteBufferMessage in, ProtocolWriter out, Link link) throws IOException {
            switch (op) {
                case 0:
                    folder = new File(in.readString());
                    folder.mkdirs();
                    load();
                    out.writeInt(0);
                    break;
                case 1:
                    out.writeInt(remove(in.readString(), null));
                    break;
                case 2:
                    for (String[] record : new ArrayList<>(records)) {
                        remove(record[0], null);
                    }
                    out.writeInt(0);
                    break;
                case 3:
                    out.writeInt(add(new File(in.readString()), in.readString()));
                    break;
                case 4: {
                    String name = in.readString();
                    out.writeInt(remove(name, in.readString()));
                    break;
                }
                case 5:
                    out.writeLong(records.size());
                    break;
                case 7: {
                    SessionKey callback = in.readKey();
                    int count = in.readInt();
                    int begin = in.readInt();
                    for (int i = begin; i < begin + count && i < records.size(); i++) {
                        String[] record = records.get(i);
                        ProtocolWriter item = new ProtocolWriter((RemotingChannel) null);
                        item.writeString(record[1]);
                        item.writeString(record[2]);
                        item.writeString(record[3]);
                        item.writeString(record[0]);
                        item.writeInt(Integer.parseInt(record[4]));
                        link.callBack(callback, item);
                    }
                    out.writeInt(0);
                    break;
                }
                case 8:
                    out.writeBoolean(folder != null);
                    break;
                default:
                    out.writeInt(0);
            }
        }

        private int add(File file, String virusName) throws IOException {
            if (!file.isFile()) {
                return 2;
            }
            String name = "q" + System.nanoTime();
            Files.copy(file.toPath(), new File(folder, name).toPath());
            records.add(new String[]{name, file.getName(), file.getParent(), virusName,
                    String.valueOf(System.currentTimeMillis() / 1000)});
            save();
            return 0;
        }

        /** Deletes the object, or moves it back into the target folder when one is given. */
        private int remove(String name, String target) throws IOException {
            for (String[] record : records) {
                if (record[0].equals(name)) {
                    File object = new File(folder, name);
                    if (target != null) {
                        File back = new File(target, record[1]);
                        back.getParentFile().mkdirs();
                        Files.move(object.toPath(), back.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } else {
                        object.delete();
                    }
                    records.remove(record);
                    save();
                    return 0;
                }
            }
            return 2;
        }

        private File index() {
            return new File(folder, "index");
        }

        private void load() throws IOException {
            records.clear();
            if (index().isFile()) {
                for (String line : Files.readAllLines(index().toPath(), StandardCharsets.UTF_8)) {
                    records.add(line.split("\t", -1));
                }
            }
        }

        private void save() throws IOException {
            List<String> lines = new ArrayList<>();
            for (String[] record : records) {
                lines.add(String.join("\t", record));
            }
            Files.write(index().toPath(), lines, StandardCharsets.UTF_8);
        }
    }
}
