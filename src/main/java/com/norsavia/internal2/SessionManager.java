/*
 * Allocates channel ids and tracks the channels that are running. openChannel registers a new
 * handle in SessionRegistry and acquires a RefCountedMap entry for its source. startSession wraps
 * a Channel in a RemotingChannel and runs it on its own thread, recording both in maps under this
 * object's lock. onChannelError removes both entries and closes the handler. The remaining methods
 * delegate to the registry or the map.
 */
package com.norsavia.internal2;

import java.util.HashMap;

public class SessionManager implements ChannelListener {
    private static final String logTag = SessionManager.class.getSimpleName();
    private final SessionRegistry inputRecorder = new SessionRegistry();
    private final RefCountedMap responseRouter = new RefCountedMap();
    private final HashMap<Channel, Thread> threads = new HashMap();
    private final HashMap<Channel, RemotingChannel> handlers = new HashMap();
    private int nextId = 1;

    /**
     * Synchronized so concurrent openChannel calls get distinct ids counting up from 1; the int
     * wraps after Integer.MAX_VALUE.
     */
    private synchronized int allocateId() {
        return this.nextId++;
    }

    public ChannelHandle openChannel(ConnectionOptions source) {
        int id = this.allocateId();
        SessionKey key = new SessionKey(id, true);
        RegisteredSession registered = new RegisteredSession(this, key);
        this.inputRecorder.put(registered, key);
        // The source is routed under the new key until unrouteChannel removes it.
        this.responseRouter.acquire(key, source);
        return registered;
    }

    public Connection startSession(Channel channel) {
        // The handler is created outside the lock; only the map updates and the thread start need
        // it.
        RemotingChannel handler = new RemotingChannel(channel, this.responseRouter, this, this.inputRecorder);
        synchronized (this) {
            this.handlers.put(channel, handler);
            Thread thread = new Thread(new SessionTask(channel, handler));
            // The thread is started before it goes into threads; onChannelError waits on the same
            // lock, so it never sees the map without the entry.
            thread.start();
            this.threads.put(channel, thread);
        }
        // The returned handler is the same object stored in handlers.
        return handler;
    }

    @Override
    public void onChannelError(Channel channel) {
        // Precondition: startSession ran for this channel. For an unknown channel remove returns null
        // and close throws NullPointerException.
        RemotingChannel handler;
        synchronized (this) {
            handler = this.handlers.remove(channel);
            this.threads.remove(channel);
        }
        // close runs after the lock is released, so it never executes while holding this manager's
        // lock. The thread is only dropped from the map, not joined or interrupted.
        handler.close();
    }

    public void unrouteChannel(SessionKey key) {
        this.responseRouter.remove(key);
    }

    public void releaseChannel(ChannelHandle handle) {
        this.inputRecorder.removeToken(handle);
    }

    public SessionKey getChannel(ChannelHandle handle) {
        return this.inputRecorder.get(handle);
    }
}
