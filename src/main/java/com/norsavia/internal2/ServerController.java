/*
 * Owns the single ListenerThread and the cached thread pool that serves its connections. start
 * creates a new listener only when none is alive, and stop shuts the current one down and drops
 * it; the pool outlives restarts.
 */
package com.norsavia.internal2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class ServerController {
    private final ProxyEndpoint endpoint;
    private final ExecutorService executor;
    private ListenerThread listener;

    ServerController(ProxyEndpoint endpoint) {
        this.endpoint = endpoint;
        // A cached pool adds threads on demand, so each accepted connection gets its own thread.
        this.executor = Executors.newCachedThreadPool();
    }

    boolean isRunning() {
        // A listener that has died, for example after a bind failure, counts as not running, so
        // the next start replaces it.
        return listener != null && listener.isAlive();
    }

    synchronized void start() {
        if (!isRunning()) {
            listener = new ListenerThread(endpoint, executor);
            listener.start();
        }
    }

    synchronized void stop(boolean waitForExit) {
        if (isRunning()) {
            listener.shutdown(waitForExit);
            listener = null;
        }
    }
}
