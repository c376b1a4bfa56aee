/*
 * Runs a request/response protocol over one transport, using frames whose header fields are
 * command, status, argument and notify. On the outgoing side, callRemote asks the peer to load a
 * service by class name and blocks on a PendingCall until a reply yields a RemoteInvocation, while
 * sendAndWait blocks an OutgoingRequest until a reply carrying its id arrives. On the incoming
 * side, handleFrame routes each frame by command, and replies are matched by status against the
 * two pending tables. Requests with argument 0 load or release services, and all others invoke a
 * registered ConnectionOptions. shutdown wakes every waiter.
 */
package com.norsavia.internal2;

import com.norsavia.remoting.protocol.WrongCastException;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RemotingChannel implements Connection {
    private static final String TAG = RemotingChannel.class.getSimpleName();
    /**
     * Holds outgoing requests waiting for a reply, keyed by the id in their header; an entry is
     * removed when its reply is delivered.
     */
    private final HashMap<Integer, MessageChannel> pendingResponses = new HashMap<Integer, MessageChannel>();
    /**
     * Holds callRemote lookups waiting for the peer to load a service, keyed by request id.
     */
    private final HashMap<Integer, PendingCall> pendingCalls = new HashMap<Integer, PendingCall>();
    /**
     * The writer, reader, header and localKey are shared by loadService and handleServiceCall with
     * no lock, so incoming frames must be handled one at a time.
     */
    private final ProtocolWriter writer = new ProtocolWriter();
    private final ByteBufferMessage reader = new ByteBufferMessage();
    private final MessageHeader header = new MessageHeader();
    private final SessionKey localKey = new SessionKey(0, false);
    private Channel transport;
    private RefCountedMap serviceRegistry;
    private ChainedKeyResolver resolver;
    private SessionManager keyLookup;

    /**
     * Both counters start at 1, which keeps 0 free: a status of 0 asks for no reply, and an
     * argument of 0 marks a control request.
     */
    private int idCounter = 1;
    private int sequenceCounter = 1;
    /**
     * Set by shutdown so that waits in sendAndWait end even without a reply.
     */
    private volatile boolean closed;

    /**
     * Only handles known to the session manager are counted; for each one found, the registry
     * records another acquire of its key without storing a new value.
     */
    public void dispatch(ChannelHandle channelHandle) {
        SessionKey channel = keyLookup.getChannel(channelHandle);
        if (channel != null){
            serviceRegistry.acquireWithoutValue(channel);
        }
    }

    private synchronized int nextId() {
        return idCounter++;
    }

    public SessionKey resolveKey(ChannelHandle channelHandle) {
        return resolver.get(channelHandle);
    }

    private synchronized int nextSequence() {
        return sequenceCounter++;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            shutdown();
        } finally {
            super.finalize();
        }
    }

    public ChannelHandle callRemote(String protocolName) {
        int reqId = nextId();
        ProtocolWriter writer = new ProtocolWriter(this);
        MessageHeader header = new MessageHeader(reqId, 0, 0, false);
        final Object lock = new Object();

        writer.setHeader(header);
        // Command 0 followed by the class name is exactly what the peer's processRequest reads to
        // run loadService.
        writer.writeInt(0);
        writer.writeString(protocolName);
        ByteBuffer buffer = writer.toBuffer();
        PendingCall pendingCall = new PendingCall(lock, null);

        // The entry is registered before the write, so a fast reply cannot arrive ahead of it.
        synchronized (pendingCalls) {
            pendingCalls.put(reqId, pendingCall);
        }

        transport.write(buffer);

        synchronized (lock) {
            // The loop guards against spurious wakeups, and interrupts are ignored, so the call
            // returns only after signalCall has run from a reply, a completion frame or shutdown.
            while (!pendingCall.completed) {
                try {
                    lock.wait();
                } catch (InterruptedException ignore) {
                }
            }
        }

        RemoteInvocation invocation = pendingCall.invocation;
        // invocation stays null when the wakeup came from a completion frame, a failed key read or
        // shutdown, and the call then fails with the protocol name in its message.
        if (invocation == null) {
            byte seed = encodedTable[5];
            int mixed = seed | 0x26;
            throw new RuntimeException(new StringBuilder().append(decodeText(seed, mixed, mixed >>> 1)).append(protocolName).toString());

        } else {
            synchronized (pendingCalls) {
                pendingCalls.remove(reqId);
            }

            // Recording the handle against its key lets resolveKey find it later.
            resolver.put(invocation, invocation.getRequestId());
            return invocation;
        }
    }

    public void handleFrame(MessageHeader header, ByteBuffer payload) {
        // Command 0 is an incoming request, 1 a reply and 2 a completion; any other value is a
        // protocol error.
        int frameType = header.command;

        switch (frameType) {
            case 0:
                handleRequest(payload, header);
                break;
            case 1:
                handleResponse(payload, header);
                break;
            case 2:
                completePending(payload, header);
                break;
            default:
                throw new IllegalStateException(decodeText(-encodedTable[3], 53, -encodedTable[57]));
        }

    }

    /**
     * A completion for a waiting callRemote only wakes it and leaves its invocation null;
     * otherwise the completion finishes the matching OutgoingRequest through send and close.
     */
    private void completePending(ByteBuffer payload, MessageHeader header) {
        PendingCall pendingCall;
        synchronized (pendingCalls) {
            pendingCall = pendingCalls.get(header.status);
        }

        if (pendingCall == null) {
            completeResponse(payload, header);
        } else {
            signalCall(pendingCall);
        }
    }

    private void signalCall(PendingCall pendingCall) {
        if (pendingCall != null) {
            synchronized (pendingCall.lock) {
                pendingCall.completed = true;
                pendingCall.lock.notify();
            }
        }
    }

    private void completeResponse(ByteBuffer payload, MessageHeader header) {
        MessageChannel channel;
        synchronized (pendingResponses) {
            // Removing the entry under the table lock means a reply reaches at most one waiter,
            // and a late duplicate finds nothing.
            channel = pendingResponses.remove(header.status);
        }

        if (channel != null) {
            channel.send(payload);
            channel.close();
            // notify runs under the channel's monitor, the one sendAndWait waits on, after send
            // has stored the reply, so the waiter's isConnected check sees it.
            synchronized (channel) {
                channel.notify();
            }
        }
    }

    /**
     * Works like completeResponse but skips close; it serves command-1 replies that match no
     * pending lookup.
     */
    private void deliverResponse(ByteBuffer payload, MessageHeader header) {
        MessageChannel channel;
        synchronized (pendingResponses) {
            channel = pendingResponses.remove(header.status);
        }

        if (channel != null) {
            channel.send(payload);
            synchronized (channel) {
                channel.notify();
            }
        }

    }

    private void handleResponse(ByteBuffer payload, MessageHeader header) {
        PendingCall pendingCall;
        synchronized (pendingCalls) {
            pendingCall = pendingCalls.get(header.status);
        }

        if (pendingCall == null) {
            deliverResponse(payload, header);
        } else {
            handleCallResult(payload, pendingCall);
        }
    }

    private void handleCallResult(ByteBuffer payload, PendingCall pendingCall) {
        try {
            ByteBufferMessage reader = this.reader;
            reader.setBuffer(payload);
            // The reply payload holds the key the peer assigned in loadService, and that key
            // becomes the handle's request id.
            pendingCall.invocation = new RemoteInvocation(this, reader.readKey());
        } catch (WrongCastException e) {
            e.printStackTrace();
        } finally {
            // The finally block wakes the waiter even when reading the key fails.
            signalCall(pendingCall);
        }
    }

    private void loadService(String protocolName, MessageHeader header) {
        Object instance = null;
        try {
            // The class is loaded without running its static initializers and is instantiated only
            // when it implements ConnectionOptions; any failure is printed and leaves instance
            // null, which leads to the exception below.
            Class<?> serviceClass = Class.forName(protocolName, false, RemotingChannel.class.getClassLoader());
            if (ConnectionOptions.class.isAssignableFrom(serviceClass)) {
                instance = serviceClass.newInstance();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (instance != null && instance instanceof ConnectionOptions) {
            int id = nextSequence();

            SessionKey key = new SessionKey(id, false);
            ServiceDescriptor descriptor = new ServiceDescriptor();
            resolver.put(descriptor, key);
            serviceRegistry.acquire(key, (ConnectionOptions) instance);
            ProtocolWriter writer = this.writer;
            writer.setChannel(this);
            // The reply is command 1 and carries the request's own status, which the caller's
            // handleResponse uses to find its PendingCall; the descriptor is written as the handle
            // for the new key.
            this.header.init(header.status, 1, 0, false);
            writer.setHeader(this.header);
            writer.writeSession(descriptor);

            ByteBuffer buffer = writer.toBuffer();
            transport.write(buffer);
        } else {
            throw new IllegalStateException(new StringBuilder().append(decodeText(encodedTable[73] + 1, 50, encodedTable[72])).append(protocolName).append(decodeText(encodedTable[102], encodedTable[5], encodedTable[5])).toString());
        }
    }

    private void handleRequest(ByteBuffer buffer, MessageHeader header) {
        if (header.argument == 0) {
            processRequest(buffer, header);
        } else {
            handleServiceCall(buffer, header);
        }
    }

    private void processRequest(ByteBuffer buffer, MessageHeader header) {
        try {
            ByteBufferMessage reader = this.reader;
            reader.setBuffer(buffer);

            // 0 loads a service by name, 1 releases one by key, and any other value is ignored.
            switch (reader.readInt()) {
                case 0:
                    loadService(reader.readString(), header);
                    break;
                case 1:
                    SessionKey key = reader.readKey();
                    release(key);
                    break;
            }
        } catch (WrongCastException e) {
            e.printStackTrace();
        }

    }

    private void release(SessionKey key) {
        serviceRegistry.release(key);
        resolver.removeByKey(key);
    }

    private void handleServiceCall(ByteBuffer buffer, MessageHeader header) {
        // localKey is reused for this lookup, so its values hold only until the next frame
        // arrives.
        localKey.setValues(header.argument, header.notify);
        ConnectionOptions connectionOptions = serviceRegistry.get(localKey);

        if (connectionOptions != null){
            ProtocolWriter writer = this.writer;
            ByteBufferMessage reader = this.reader;

            writer.setChannel(this);
            reader.setBuffer(buffer);

            // The service reads its arguments from the payload and writes its results into the
            // shared writer, which setChannel has just reset.
            connectionOptions.invoke(reader, writer);

            // A status of 0 marks a one-way call with no reply; otherwise the reply is command 1
            // and echoes the id, the argument and the notify flag.
            if (header.status != 0){
                this.header.init(header.status, 1, header.argument, header.notify);
                writer.setHeader(this.header);
                ByteBuffer resultBuffer = writer.toBuffer();

                transport.write(resultBuffer);
            }
        }else{
            throw new IllegalStateException(new StringBuilder().append(decodeText(29, 50, encodedTable[95])).append(header.argument).append(decodeText(encodedTable[102], encodedTable[5], encodedTable[5])).toString());
        }
    }
    public void shutdown() {
        // The registry doubles as the open flag: it is set to null at the end, so a second call
        // does nothing.
        if (serviceRegistry != null) {
            closed = true;
            synchronized (pendingCalls) {
                Collection<PendingCall> calls = pendingCalls.values();

                for (PendingCall call : calls) {
                    // Signalled calls keep a null invocation, so each blocked callRemote throws.
                    signalCall(call);
                }
            }

            synchronized (pendingResponses) {
                Set<Map.Entry<Integer, MessageChannel>> channels = pendingResponses.entrySet();

                for (Map.Entry<Integer, MessageChannel> entry : channels) {
                    MessageChannel channel = entry.getValue();

                    synchronized (channel) {
                        // These waiters wake without a reply and leave their loop because closed
                        // is already true.
                        channel.notify();
                    }
                }
            }

            serviceRegistry = null;
        }
    }

    public void sendAndWait(MessageChannel channel, ByteBuffer buffer, Runnable connectAction){
        synchronized (pendingResponses) {
            // Registered under getState() before the write, because the reply is matched by that
            // id.
            pendingResponses.put(channel.getState(), channel);
        }

        transport.write(buffer);
        // connectAction runs on the caller's thread after the write and before the wait.
        if (connectAction != null){
            connectAction.run();
        }
        synchronized (channel) {
            // The condition is rechecked under the channel's monitor; interrupts are printed and
            // the wait resumes.
            while (!channel.isConnected() && !closed) {
                try {
                    channel.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public OutgoingRequest newRequest(SessionKey secondaryIdentifier) {
        // Requests share nextId with callRemote, so their ids do not clash across the two pending
        // tables that completePending and handleResponse check in turn.
        return new OutgoingRequest(this, secondaryIdentifier, transport, nextId());
    }

    public void close(){
        shutdown();
    }

    public RemotingChannel(Channel transportChannel, RefCountedMap sessionMap, SessionManager sessionManager, SessionRegistry resolver){
        transport = transportChannel;
        serviceRegistry = new RefCountedMap(sessionMap);
        // Handles registered locally in this wrapper are consulted before the supplied resolver.
        this.resolver = new ChainedKeyResolver(resolver);
        keyLookup = sessionManager;
    }

    private static final byte[] encodedTable = new byte[]{118, 7, -8, -62, -77, 0, -4, 85, -69, -8, -5, 8, 11, -24, 4, -2, 0, -7, 10, 79, -71, 4, 5, -2, 0, -12, 83, -83, -4, 10, 12, -18, -11, -3, 17, -13, 0, 16, 2, 69, -66, -8, 12, -17, 1, 84, -18, -11, -3, 17, -13, 0, 16, 2, 69, -67, -4, -9, 4, 16, -18, 18, -4, 4, -12, 83, -86, 15, -10, 13, 73, -72, 6, 43, 27, -26, -7, -2, 8, 2, 69, -83, 6, 80, -66, -14, 14, 5, -18, 16, 70, -72, -4, -4, 0, 20, -12, 12, -1, 70, -78, 10, 71};
    private static int flags = 227;

    // Rebuilds an obfuscated string from the delta table.
    private static String decodeText(int indexSeed, int valueSeed, int lengthSeed) {
        // The first output byte is valueSeed + 32, each next byte is the previous one minus
        // table[index] plus 1 starting at table[75 - indexSeed], and the length is lengthSeed +
        // 10.
        int pos = 0;
        int index = 75 - indexSeed;
        int value = valueSeed + 32;
        byte[] table = encodedTable;
        int last = lengthSeed + 10;
        byte[] out = new byte[last];
        last--;
        int previous = 0;
        int delta = 0;
        int emit;
        if (table == null) {
            previous = value;
            delta = last;
            emit = 0;
        } else {
            emit = 1;
        }
        while (true) {
            if (emit != 0) {
                out[pos] = (byte) value;
                if (pos == last) {
                    return new String(out, 0).intern();
                }
                pos++;
                previous = value;
                delta = table[index];
                emit = 0;
                continue;
            }
            value = previous + -delta + 1;
            index++;
            emit = 1;
        }
    }
}
