/*
 * Accepts TCP connections on the endpoint's port on a dedicated thread and hands each loopback
 * client to a ProxyConnection run on the shared executor. run opens and binds a blocking server
 * channel, reports success through the endpoint's listener, then loops on accept until the channel
 * fails or is closed. shutdown, called from another thread, sets the flag and closes the channel
 * while holding the same monitor that run holds to open it, so the two steps cannot interleave.
 */
package com.norsavia.internal2;

import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ExecutorService;

class ListenerThread extends Thread {

    private final ProxyEndpoint endpoint;
    private final ExecutorService executor;
    private ServerSocketChannel serverChannel;
    /**
     * Volatile so that run's catch block sees a shutdown made on another thread.
     */
    private volatile boolean closed;

    public ListenerThread(ProxyEndpoint endpoint, ExecutorService executor) {
        this.endpoint = endpoint;
        this.executor = executor;
    }

    /**
     * Closing the channel makes the blocking accept throw, which ends run. join then waits for
     * that exit if asked. A shutdown before run has opened the channel keeps run from opening it.
     * An interrupt while joining is only logged.
     */
    synchronized void shutdown(boolean waitForExit) {
        closed = true;
        StreamUtils.closeQuietly(serverChannel);
        if (waitForExit) {
            try {
                join();
            } catch (InterruptedException e) {
                DebugLog.logException(e);
            }
        }
    }
    
    @Override
    public void run() {
        ProgressListener listener = endpoint.getListener();
        try {
            // Holding this monitor while checking the flag and opening the channel means a
            // concurrent shutdown sees either no channel, and then run returns here, or the opened
            // channel, which it closes.
            synchronized (this) {
                if (closed) {
                    return;
                }
                serverChannel = ServerSocketChannel.open();
            }
            serverChannel.configureBlocking(true);
            // The address holds only a port, so the socket binds on every local interface; a busy
            // port throws here and ends in the catch block.
            serverChannel.socket().bind(new InetSocketAddress(endpoint.getPort()));
            if (listener != null) {
                listener.onComplete();
            }
            while (true) {
                final SocketChannel socket = serverChannel.accept();
                // Only peers on the loopback address are served; any other connection is closed at
                // once.
                if (socket.socket().getInetAddress().isLoopbackAddress()) {
                    executor.execute(new ProxyConnection(socket, endpoint, executor));
                } else {
                    StreamUtils.closeQuietly(socket);
                }
            }
        } catch (Exception e) {
            DebugLog.logException(e);
            // A closed flag means the exception came from shutdown closing the channel, so only an
            // unexpected failure, such as a bind error, reports -2 to the listener.
            if (listener != null && !closed) {
                listener.onProgress(-2);
            }
        } finally {
            // Closes the channel on every exit path, including the early return and a failed bind.
            StreamUtils.closeQuietly(serverChannel);
        }
    }
}
