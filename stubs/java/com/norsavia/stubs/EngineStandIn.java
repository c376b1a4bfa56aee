package com.norsavia.stubs;

import com.norsavia.antivirus.ScannerConstants;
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
import java.io.InterruptedIOException;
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
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the maker's engine process (not the SDK's own code). The project reaches the engine
 * over its own remoting protocol on a local socket (ScanBackend, LocalSocketChannel,
 * RemotingChannel); ShadowLocalSocket hands each socket to serve(), which answers the frames on
 * its own thread with the project's MessageHeader, ByteBufferMessage and ProtocolWriter.
 *
 * The service behind a socket is the one of the project class that opened it (the names that the
 * code hides are never read). Services: bases (a record for each file of the bases folder that
 * holds the test marker), quarantine (real file copies and moves under the quarantine folder,
 * with an index file), cloud reputation (a file's verdict from its content, nothing ready), the
 * real-time monitor (its lists of watched folders and exclusions, and the detection callback it
 * is given), and the object and multithreaded scanners (they walk real files, the latter on the
 * set number of threads, and read a stream from its named pipe; a file that holds the test marker
 * is a threat, removed in the curing clean mode). Every request gets an answer.
 */
public final class EngineStandIn {
    /** The test marker: a file that holds these bytes is a threat for the stand-in. */
    public static final byte[] MARKER = "NORSAVIA-STAND-IN-TEST-MARKER".getBytes(StandardCharsets.US_ASCII);
    /** The virus name the stand-in gives a marked object. */
    public static final String VIRUS_NAME = "StandIn.Test.Marker";

    private static final String[] CLIENTS = {"BasesStorage", "FilterDatabase", "UdsFacade", "ScanSession",
            "AvObjectScanner", "NativeScanner"};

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
            case "AvObjectScanner":
                return new ObjectScanner();
            case "NativeScanner":
                return new ThreadedScanner();
            default:
                return new Reputation();
        }
    }

    /** One remote object: op is the request's first int, out the answer after the status flag. */
    interface Service {
        void call(int op, ByteBufferMessage in, ProtocolWriter out, Link link) throws IOException;
    }

    /**
     * One socket: reads the client's frames and answers them in order. While a request is served,
     * the threads that wait for the client's answers to their callbacks read in turn, one at a time.
     */
    static final class Link implements Runnable {
        private final String kind;
        private final DataInputStream in;
        private final OutputStream out;
        private final Map<Integer, Service> services = new HashMap<>();
        private final Map<Integer, Integer> answers = new HashMap<>();
        private int nextId = 1;
        private int nextRequest = 1;
        private boolean reading;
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

        /** Calls the client's callback object one way: no answer is wanted (status 0). */
        void tell(SessionKey key, ProtocolWriter request) throws IOException {
            request.setHeader(new MessageHeader(0, 0, key.sessionId, key.secure));
            send(request.toBuffer());
        }

        private synchronized void send(ByteBuffer buffer) throws IOException {
            out.write(buffer.array(), 0, buffer.position());
            out.flush();
        }

        /**
         * Calls the client's callback object and waits for its answer: the code that it carries (0
         * if none); requests that come in meanwhile (stop, pause) are served.
         */
        int callBack(SessionKey key, ProtocolWriter request) throws IOException {
            int id;
            synchronized (this) {
                id = nextRequest++;
            }
            request.setHeader(new MessageHeader(id, 0, key.sessionId, key.secure));
            send(request.toBuffer());
            serveUntil(() -> answers.containsKey(id));
            synchronized (this) {
                return answers.remove(id);
            }
        }

        /**
         * Reads and serves frames until done (checked on the link's lock) holds: answers are kept
         * for their callers, requests served; while another thread reads, this one waits.
         */
        void serveUntil(BooleanSupplier done) throws IOException {
            while (true) {
                synchronized (this) {
                    while (reading && !done.getAsBoolean()) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            throw new InterruptedIOException();
                        }
                    }
                    if (done.getAsBoolean()) {
                        return;
                    }
                    reading = true;
                }
                try {
                    ByteBufferMessage message = read();
                    if (header.command == 1) {
                        int answer = header.payloadSize == 0 ? 0 : message.readInt();
                        synchronized (this) {
                            answers.put(header.status, answer);
                        }
                    } else if (header.command == 0) {
                        handle(header, message);
                    }
                } finally {
                    synchronized (this) {
                        reading = false;
                        notifyAll();
                    }
                }
            }
        }
    }

    /**
     * The bases: ops 0 and 1 check a bases folder, op 2 tells the record count: the files of the
     * folder last checked that hold the marker (the stand-in's one signature), 0 before any check.
     */
    static final class Bases implements Service {
        private File folder;

        @Override
        public void call(int op, ByteBufferMessage in, ProtocolWriter out, Link link) {
            if (op == 0 || op == 1) {
                folder = new File(in.readString());
                out.writeInt(folder.isDirectory() ? 0 : 2);
            } else if (op == 2) {
                File[] records = folder == null ? null : folder.listFiles(Monitor::marked);
                out.writeInt(records == null ? 0 : records.length);
            } else {
                out.writeInt(0);
            }
        }
    }

    /**
     * Cloud reputation: nothing is ready, but an object's verdict (op 2) comes from its file: one
     * that holds the marker is untrusted (2), any other readable file trusted (1), a missing one
     * unknown (0).
     */
    static final class Reputation implements Service {
        @Override
        public void call(int op, ByteBufferMessage in, ProtocolWriter out, Link link) {
            if (op == 2) {
                out.writeInt(verdict(new File(in.readString())));
                return;
            }
            out.writeInt(op == 0 || op == 6 || op == 7 ? 0 : -1);
        }

        private static int verdict(File file) {
            try {
                return FileScan.marked(file) ? 2 : 1;
            } catch (IOException e) {
                return 0;
            }
        }
    }

    /**
     * The real-time monitor: ops 11 and 13 add and remove a watched folder with its flags, 12 and
     * 14 an exclusion, 15 and 16 list them; 6 gives the detection callback, 5 asks if it is on.
     * The status asked before each start (1) switches the watch on, the reset on each stop (2)
     * off. While on, a file written in a watched folder, outside the exclusions, that holds the
     * marker goes to the callback (path, virus name, object name) as a one-way call.
     */
    static final class Monitor implements Service {
        private static final long POLL_MILLIS = 200;
        private final Map<String, Integer> folders = new java.util.LinkedHashMap<>();
        private final List<String> exclusions = new ArrayList<>();
        SessionKey callback;
        private Thread watch;

        @Override
        public synchronized void call(int op, ByteBufferMessage in, ProtocolWriter out, Link link) {
            switch (op) {
                case 1:
                    if (watch == null) {
                        long since = System.currentTimeMillis() / 1000 * 1000;
                        watch = new Thread(() -> watch(link, since), "engine-stand-in-monitor");
                        watch.setDaemon(true);
                        watch.start();
                    }
                    break;
                case 2:
                    watch = null;
                    break;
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

        /**
         * Looks at the watched folders' files until switched off; a file written since the watch
         * began is checked each time it changes.
         */
        private void watch(Link link, long since) {
            Map<File, Long> seen = new HashMap<>();
            try {
                while (true) {
                    List<File> files = new ArrayList<>();
                    synchronized (this) {
                        if (watch != Thread.currentThread()) {
                            return;
                        }
                        for (String folder : folders.keySet()) {
                            File[] children = new File(folder).listFiles(File::isFile);
                            if (children != null && !excluded(folder)) {
                                files.addAll(java.util.Arrays.asList(children));
                            }
                        }
                    }
                    for (File file : files) {
                        long stamp = file.lastModified() * 31 + file.length();
                        Long before = seen.put(file, stamp);
                        if (file.lastModified() >= since && (before == null || before != stamp) && marked(file)) {
                            ProtocolWriter detection = new ProtocolWriter((RemotingChannel) null);
                            detection.writeString(file.getPath());
                            detection.writeString(VIRUS_NAME);
                            detection.writeString("");
                            link.tell(callback, detection);
                        }
                    }
                    Thread.sleep(POLL_MILLIS);
                }
            } catch (IOException | InterruptedException e) {
                // the client has gone
            }
        }

        private static boolean marked(File file) {
            try {
                return FileScan.marked(file);
            } catch (IOException e) {
                return false;
            }
        }

        private synchronized boolean excluded(String folder) {
            for (String exclusion : exclusions) {
                if (folder.startsWith(exclusion)) {
                    return true;
                }
            }
            return false;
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

    /**
     * What both scanners share: the files a scan visits, the marker test, and a scan's stop and
     * pause, which come in as requests while it calls back.
     */
    abstract static class FileScan implements Service {
        /** The answer to a scan that a stop ended (one of the codes the scanners take as normal). */
        static final int STOPPED = -12;
        volatile boolean stopped;
        volatile boolean paused;

        /**
         * The files under root (root itself if it is a file), in name order, leaving out each file
         * or folder that an exclusion names: its full path, or a mask of its name ("*" for any
         * text).
         */
        static List<File> files(File root, List<?> exclusions) {
            List<File> files = new ArrayList<>();
            File[] children = root.listFiles();
            if (excluded(root, exclusions)) {
                return files;
            } else if (children != null) {
                java.util.Arrays.sort(children);
                for (File child : children) {
                    files.addAll(files(child, exclusions));
                }
            } else if (root.isFile()) {
                files.add(root);
            }
            return files;
        }

        private static boolean excluded(File file, List<?> exclusions) {
            for (Object exclusion : exclusions) {
                String mask = String.valueOf(exclusion);
                if (mask.equals(file.getPath()) || file.getName().matches(
                        java.util.regex.Pattern.quote(mask).replace("*", "\\E.*\\Q"))) {
                    return true;
                }
            }
            return false;
        }

        static boolean marked(byte[] data) {
            return new String(data, StandardCharsets.ISO_8859_1)
                    .contains(new String(MARKER, StandardCharsets.ISO_8859_1));
        }

        static boolean marked(File file) throws IOException {
            return marked(Files.readAllBytes(file.toPath()));
        }

        /**
         * Scans the files on the given number of threads, thread n (from 1) taking the n-th file and
         * every threads-th after it; each object's events go to the callback. A stop, asked or
         * answered, ends each thread before its next object.
         */
        int scan(List<File> files, String app, boolean cure, int threads, SessionKey callback, Link link)
                throws IOException {
            List<Thread> workers = new ArrayList<>();
            IOException[] failure = new IOException[1];
            for (int n = 1; n <= threads; n++) {
                int thread = n;
                Thread worker = new Thread(() -> {
                    try {
                        for (int i = thread - 1; i < files.size() && !stopped; i += threads) {
                            link.serveUntil(() -> !paused || stopped);
                            File file = files.get(i);
                            if (!stopped && report(file.getPath(), app, thread, marked(file), cure, callback,
                                    link) == 2) {
                                stopped = true;
                            }
                        }
                    } catch (IOException e) {
                        failure[0] = e;
                        stopped = true;
                    }
                }, "engine-stand-in-scan-" + n);
                worker.start();
                workers.add(worker);
            }
            for (Thread worker : workers) {
                try {
                    worker.join();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            if (failure[0] != null) {
                throw failure[0];
            }
            return stopped ? STOPPED : 0;
        }

        /**
         * Tells the callback of one object: its begin, a detection if it is bad and, when the scan
         * cures, the removal of its file as a cleaned object, then its result. Answers what the
         * callback said (1: skip the object, 2: stop the scan; a stop that came in meanwhile is 2).
         */
        int report(String path, String app, int thread, boolean bad, boolean cure, SessionKey callback, Link link)
                throws IOException {
            int answer = tell(event(ScannerConstants.EVENT_BEGIN, ScannerConstants.SCAN_RESULT_CLEAN, path, app,
                    thread, ""), callback, link);
            if (answer == 0 && bad) {
                answer = tell(event(ScannerConstants.EVENT_DETECT, ScannerConstants.SCAN_RESULT_INFECTED, path, app,
                        thread, VIRUS_NAME), callback, link);
            }
            boolean cleaned = answer == 0 && bad && cure && new File(path).delete();
            if (cleaned) {
                answer = tell(event(ScannerConstants.EVENT_CLEANED, ScannerConstants.SCAN_RESULT_DISINFECTED, path,
                        app, thread, VIRUS_NAME), callback, link);
            }
            if (answer == 0) {
                int result = cleaned ? ScannerConstants.SCAN_RESULT_DISINFECTED
                        : bad ? ScannerConstants.SCAN_RESULT_INFECTED : ScannerConstants.SCAN_RESULT_CLEAN;
                answer = tell(event(ScannerConstants.EVENT_OBJECT_RESULT, result, path, app, thread,
                        bad ? VIRUS_NAME : ""), callback, link);
            }
            return answer;
        }

        private int tell(ProtocolWriter event, SessionKey callback, Link link) throws IOException {
            int answer = link.callBack(callback, event);
            return stopped ? 2 : answer;
        }

        /** One object event in the form that the scanner's callback reads. */
        abstract ProtocolWriter event(int type, int result, String path, String app, int thread, String virusName);

        void start() {
            stopped = false;
            paused = false;
        }
    }

    /**
     * The object scanner: 2 opens it, 3 sets a scan option, 0 counts the files a folder scan
     * visits, 6 tells a folder, 5 scans a file, 1 a folder less its exclusions (both in the clean
     * mode they carry), 9 the stream in a named pipe (the pipe is removed once read); 7 stops and 8
     * pauses (true) or resumes a scan. Each object gets a begin event (5), a detection (1) if it
     * holds the marker, in the curing mode its removal (10), then its result (0): the callback
     * answers 0 to go on, 1 to skip the object, 2 to stop the scan.
     */
    static final class ObjectScanner extends FileScan {
        @Override
        public void call(int op, ByteBufferMessage in, ProtocolWriter out, Link link) throws IOException {
            switch (op) {
                case 0: {
                    String path = in.readString();
                    out.writeInt(files(new File(path), in.readList()).size());
                    break;
                }
                case 1: {
                    boolean cure = in.readInt() == ScannerConstants.CLEAN_MODE_CLEAN;
                    File root = new File(in.readString());
                    List<?> exclusions = in.readList();
                    start();
                    out.writeInt(scan(files(root, exclusions), null, cure, 1, in.readKey(), link));
                    break;
                }
                case 5: {
                    boolean cure = in.readInt() == ScannerConstants.CLEAN_MODE_CLEAN;
                    File file = new File(in.readString());
                    start();
                    out.writeInt(scan(files(file, new ArrayList<>()), null, cure, 1, in.readKey(), link));
                    break;
                }
                case 6:
                    out.writeBoolean(new File(in.readString()).isDirectory());
                    break;
                case 7:
                    stopped = true;
                    break;
                case 8:
                    paused = in.readBoolean();
                    break;
                case 9: {
                    in.readInt();
                    String name = in.readString();
                    File pipe = new File(in.readString());
                    in.readString();
                    SessionKey callback = in.readKey();
                    start();
                    byte[] data = Files.readAllBytes(pipe.toPath());
                    pipe.delete();
                    out.writeInt(report(name, null, 1, marked(data), false, callback, link) == 2 ? STOPPED : 0);
                    break;
                }
                default:
                    out.writeInt(0);
            }
        }

        /** One event as VerdictReader reads it: type, result, path, object name, virus name, danger, verdict type, score. */
        @Override
        ProtocolWriter event(int type, int result, String path, String app, int thread, String virusName) {
            ProtocolWriter event = new ProtocolWriter((RemotingChannel) null);
            event.writeInt(type);
            event.writeInt(result);
            event.writeString(path);
            event.writeString("");
            event.writeString(virusName);
            event.writeInt(0);
            event.writeInt(0);
            event.writeInt(0);
            return event;
        }
    }

    /**
     * The multithreaded scanner: 2 opens it, 5 sets the thread count, 0 counts files, 1 scans a
     * folder less its exclusions and then each listed application's package and library folder,
     * in the clean mode it carries after the scan flags; 3 stops and 4 pauses (true) or resumes.
     * The objects are shared out by turns among as many threads as set, each reporting as the
     * object scanner does; the callback answers with no code, so a stop request ends the scan.
     */
    static final class ThreadedScanner extends FileScan {
        private int threads = 1;

        @Override
        public void call(int op, ByteBufferMessage in, ProtocolWriter out, Link link) throws IOException {
            switch (op) {
                case 0: {
                    String path = in.readString();
                    out.writeInt(files(new File(path), in.readList()).size());
                    break;
                }
                case 1: {
                    in.readInt();
                    boolean cure = in.readInt() == ScannerConstants.CLEAN_MODE_CLEAN;
                    String root = in.readString();
                    List<?> exclusions = in.readList();
                    List<?> apps = in.readList();
                    SessionKey callback = in.readKey();
                    start();
                    int result = root.isEmpty() ? 0
                            : scan(files(new File(root), exclusions), "", cure, threads, callback, link);
                    for (Object app : apps) {
                        Object[] values = ((ValueArray) app).values;
                        List<File> files = files(new File((String) values[0]), exclusions);
                        files.addAll(files(new File((String) values[1]), exclusions));
                        if (result == 0) {
                            result = scan(files, (String) values[2], cure, threads, callback, link);
                        }
                    }
                    out.writeInt(result);
                    break;
                }
                case 3:
                    stopped = true;
                    break;
                case 4:
                    paused = in.readBoolean();
                    break;
                case 5:
                    threads = Math.max(1, in.readInt());
                    out.writeInt(0);
                    break;
                default:
                    out.writeInt(0);
            }
        }

        /**
         * One event as MultithreadedScannerAdapter reads it: kind, status, path, object name, package, thread,
         * virus name, malicious mark, verdict type, danger.
         */
        @Override
        ProtocolWriter event(int kind, int status, String path, String app, int thread, String virusName) {
            ProtocolWriter event = new ProtocolWriter((RemotingChannel) null);
            event.writeInt(kind);
            event.writeInt(status);
            event.writeString(path);
            event.writeString("");
            event.writeString(app);
            event.writeInt(thread);
            event.writeString(virusName);
            event.writeInt(0);
            event.writeInt(0);
            event.writeInt(0);
            return event;
        }
    }
}
