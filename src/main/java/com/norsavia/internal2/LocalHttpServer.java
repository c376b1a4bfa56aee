/*
 * Runs a single thread that accepts TCP connections and serves one request per connection through
 * an `HttpService`. Its registry routes by URI pattern to a `FileRequestHandler`, to a
 * `ContentCheckHandler` under two spellings of `BlockPageRedirector.blockHost`, and optionally to
 * a `ConfigRequestHandler`. `startServer` opens the socket and starts the thread. `stopServer`
 * clears `running` and closes the socket only while `accept` is blocked. The loop then ends either
 * at its next check or through the exception that the closed socket raises. With `port` at 0 the
 * system picks a free port, which `getPort` reports.
 */
package com.norsavia.internal2;

import android.content.Context;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;

import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class LocalHttpServer extends Thread {
    private static final String TAG = LocalHttpServer.class.getSimpleName();
    /**
     * Decoded by `decodeString` as running differences; changing an entry changes the thread name
     * and registered patterns.
     */
    private static final byte[] encodedTable = new byte[]{59, -50, -116, -99, 34, 14, -24, 18, 1, -11, 22, 17, 8, -13, 17, 64, 2, 14, -64, -1};
    private static int spareValue = 215;

    /**
     * Shared by every connection; connections are served one at a time on this thread.
     */
    private BasicHttpContext httpContext;
    private HttpService httpService;
    private int port;
    private ServerSocket serverSocket;
    /**
     * Written by the caller's thread in `startServer` and `stopServer` and read by the server
     * thread, hence volatile.
     */
    private volatile boolean running;
    /**
     * Tells `stopServer` whether closing the socket is needed to break out of a blocked `accept`.
     */
    private volatile boolean waitingForAccept;

    public LocalHttpServer(Context context, ConfigRequestHandler configRequestHandler) {
        super(decodeString(encodedTable[8], -(int) (encodedTable[9]), (int) encodedTable[19]).intern());

        BasicHttpProcessor basicHttpProcessor = new BasicHttpProcessor();
        httpContext = new BasicHttpContext();

        // These interceptors add the Date, Server, Content-Length or Transfer-Encoding, and
        // Connection headers to each response.
        basicHttpProcessor.addInterceptor(new ResponseDate());
        basicHttpProcessor.addInterceptor(new ResponseServer());
        basicHttpProcessor.addInterceptor(new ResponseContent());
        basicHttpProcessor.addInterceptor(new ResponseConnControl());

        httpService = new HttpService(basicHttpProcessor,
                new DefaultConnectionReuseStrategy(),
                new DefaultHttpResponseFactory());

        HttpRequestHandlerRegistry requestHandlerRegistry = new HttpRequestHandlerRegistry();
        requestHandlerRegistry.register(decodeString((int) encodedTable[8] - 1, (int) encodedTable[8] + 4, (int) encodedTable[8] + 4+5).intern(), new FileRequestHandler(context));

        ContentCheckHandler contentCheckHandler = new ContentCheckHandler(this, context);
        // Registered under both the given and the lowercased host, because the registry compares
        // patterns case-sensitively.
        requestHandlerRegistry.register((decodeString((int) encodedTable[8] - 1, (int) encodedTable[8] - 1, (int) encodedTable[8] - 1 | 15).intern()) + (BlockPageRedirector.blockHost), contentCheckHandler);
        requestHandlerRegistry.register((decodeString((int) encodedTable[8] - 1, (int) encodedTable[8] - 1, (int) encodedTable[8] - 1 | 15).intern()) + (BlockPageRedirector.blockHost.toLowerCase(Locale.getDefault())), contentCheckHandler);

        // Without a config handler its prefix is simply left unregistered.
        if (configRequestHandler != null) {
            requestHandlerRegistry.register(ConfigRequestHandler.getPathPrefix(), configRequestHandler);
        }

        httpService.setHandlerResolver(requestHandlerRegistry);
    }

    @Override
    public void run() {
        while (running) {
            try {
                waitingForAccept = true;
                // Blocks until a client connects. Each connection is fully handled before the next
                // accept, so one slow client delays all others.
                Socket socket = serverSocket.accept();
                waitingForAccept = false;
                DefaultHttpServerConnection serverConnection = new DefaultHttpServerConnection();
                serverConnection.bind(socket, new BasicHttpParams());
                // Handles a single request; the connection is closed right after, so keep-alive is
                // never used.
                httpService.handleRequest(serverConnection, httpContext);
                serverConnection.close();
            } catch (Exception ignored) {
                if (waitingForAccept) {
                    waitingForAccept = false;
                }
            }
        }
        closeSocket(serverSocket);
    }

    public void startServer() {
        // A `Thread` can be started only once, so calling this after `stopServer` has ended the
        // loop makes `start` throw `IllegalThreadStateException`, which is not caught here.
        if (!running) {
            try {
                serverSocket = new ServerSocket(port);
                serverSocket.setReuseAddress(true);
                // Set before `start()` so `run` enters its loop.
                running = true;
                start();
            } catch (IOException e) {
                running = false;
            }
        }
    }

    public void stopServer() {
        if (running) {
            running = false;
            // If a request is being handled instead, the loop exits after it finishes, and `run`
            // closes the socket.
            if (waitingForAccept) {
                closeSocket(serverSocket);
            }
        }
    }

    public int getPort() {
        // Returns 0 before `startServer` has created the socket.
        if (serverSocket != null) {
            return serverSocket.getLocalPort();
        }

        return 0;
    }

    /**
     * Returns false only when closing throws; a null socket counts as success.
     */
    public static boolean closeSocket(ServerSocket serverSocket) {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    // Rebuilds an obfuscated string by walking the table as a chain of differences
    private static String decodeString(int firstIndex, int secondIndex, int thirdIndex) {
        // The first byte is 28 × `firstIndex` + 47, and the length is `secondIndex` + 1. Each
        // later byte adds a table entry minus 4. For example, `secondIndex` 3 gives 4 bytes from
        // `table[t+5]` through `table[t+7]`, where `t` is the incoming `thirdIndex`. The result is
        // not interned here; the constructor interns it.
        final byte[] table = encodedTable;
        thirdIndex += 4;
        int value = 28 * firstIndex + 47;
        final byte[] array = new byte[secondIndex + 1];
        int tempIndex = 0;
        while (true) {
            thirdIndex++;
            array[tempIndex] = (byte) value;
            if (tempIndex++ == secondIndex) {
                return new String(array, 0);
            }
            value = value + table[thirdIndex] - 4;
        }
    }
}
