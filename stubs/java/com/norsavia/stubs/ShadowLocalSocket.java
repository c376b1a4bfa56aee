package com.norsavia.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;

/**
 * Stand-in for the transport under android.net.LocalSocket, which Robolectric lacks: a pair of
 * pipes to the in-process engine stand-in (EngineStandIn). Registered for every test in
 * robolectric.properties.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private Pipe toEngine;
    private Pipe fromEngine;

    private synchronized void createPipes() throws IOException {
        if (toEngine == null) {
            toEngine = Pipe.open();
            fromEngine = Pipe.open();
        }
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        createPipes();
        return Channels.newInputStream(fromEngine.source());
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        createPipes();
        return Channels.newOutputStream(toEngine.sink());
    }

    /**
     * Only the engine listens here: it picks the service by the project class that opens the
     * socket. Any other socket finds no listener.
     */
    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        String service = EngineStandIn.callerService();
        if (service.isEmpty()) {
            throw new IOException("Connection refused: " + endpoint.getName());
        }
        createPipes();
        EngineStandIn.serve(service, Channels.newInputStream(toEngine.source()),
                Channels.newOutputStream(fromEngine.sink()));
    }

    @Implementation
    protected void close() throws IOException {
        if (toEngine != null) {
            toEngine.sink().close();
            fromEngine.source().close();
        }
    }
}
