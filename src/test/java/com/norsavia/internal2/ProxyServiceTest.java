package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorrarex.components.webfilter.ProxySettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The loopback proxy: relay, CONNECT tunnel, a filter that answers, local files, and a port already
 * taken.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyServiceTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private final Context context = RuntimeEnvironment.getApplication();
    private final AtomicInteger upstreamHits = new AtomicInteger();
    private final StringBuilder upstreamLine = new StringBuilder();
    private ServerSocket upstream;
    private ProxyService service;
    private Socket client;

    /** What the loopback upstream server does with each connection it accepts. */
    private interface Upstream {
        void serve(Socket socket) throws IOException;
    }

    @Before
    public void startProxy() throws Exception {
        // ProxySettings is a process singleton: give it this test's context.
        Field instance = ProxySettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        int port;
        try (ServerSocket probe = new ServerSocket(0, 1, LOOPBACK)) {
            port = probe.getLocalPort();
        }
        ProxySettings.getInstance(context).setPrimaryPort(port);
        ProxySettings.getInstance(context).setSecondaryPort(port);
        Listener bound = new Listener();
        service = new ProxyService(context, bound);
        service.start();
        assertTrue(bound.done.await(5, TimeUnit.SECONDS));
        client = new Socket(LOOPBACK, port);
        client.setSoTimeout(5000);
    }

    @After
    public void stop() throws IOException {
        client.close();
        service.stop();
        if (upstream != null) {
            upstream.close();
        }
    }

    @Test
    public void relaysRequestToUpstreamServer() throws Exception {
        int q = startUpstream(socket -> {
            InputStream in = socket.getInputStream();
            upstreamLine.append(StreamUtils2.readLine(in));
            while (StreamUtils2.readLine(in) != null) {
                // headers
            }
            socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 11\r\n"
                    + "Connection: close\r\n\r\nupstream-ok").getBytes(StandardCharsets.US_ASCII));
        });
        send("GET http://localhost:" + q + "/ok HTTP/1.1\r\nHost: localhost:" + q + "\r\n\r\n");
        String response = readUntil(client.getInputStream(), "upstream-ok");
        assertTrue(response, response.startsWith("HTTP/1.1 200 OK") && response.endsWith("upstream-ok"));
        // Without an upstream proxy the request goes on in origin form.
        assertEquals("GET /ok HTTP/1.1", upstreamLine.toString());
    }

    @Test
    public void connectOpensTunnelBothWays() throws Exception {
        int q = startUpstream(socket -> {
            InputStream in = socket.getInputStream();
            String line = StreamUtils2.readLine(in);
            socket.getOutputStream().write(("echo " + line + "\n").getBytes(StandardCharsets.US_ASCII));
        });
        send("CONNECT localhost:" + q + " HTTP/1.1\r\nHost: localhost:" + q + "\r\n\r\n");
        String reply = readUntil(client.getInputStream(), "\r\n\r\n");
        assertTrue(reply, reply.startsWith("HTTP/"));
        send("ping\n");
        assertEquals("echo ping\n", readUntil(client.getInputStream(), "\n"));
    }

    @Test
    public void tunnelEndedByTheClientIsClosedUpstream() throws Exception {
        CountDownLatch closed = new CountDownLatch(1);
        int q = startUpstream(socket -> {
            if (socket.getInputStream().read() == -1) {
                closed.countDown();
            }
        });
        send("CONNECT localhost:" + q + " HTTP/1.1\r\nHost: localhost:" + q + "\r\n\r\n");
        readUntil(client.getInputStream(), "\r\n\r\n");
        client.shutdownOutput();
        assertTrue(closed.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void filterThatTakesRequestAnswersAlone() throws Exception {
        int q = startUpstream(socket -> { });
        byte[] page = "HTTP/1.1 403 Forbidden\r\n\r\nblocked".getBytes(StandardCharsets.US_ASCII);
        service.addHandler((request, out) -> {
            try {
                out.write(page);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return 1;
        });
        send("GET http://localhost:" + q + "/bad HTTP/1.1\r\nHost: localhost:" + q + "\r\n\r\n");
        assertEquals("HTTP/1.1 403 Forbidden\r\n\r\nblocked", readUntil(client.getInputStream(), null));
        assertEquals(0, upstreamHits.get());
    }

    @Test
    public void localFilesAreServedFromTheAppFilesFolderOnly() throws Exception {
        File page = new File(context.getFilesDir(), "page.html");
        Files.write(page.toPath(), "<html>page</html>".getBytes(StandardCharsets.US_ASCII));
        File other = new File(context.getCacheDir(), "other.txt");
        Files.write(other.toPath(), "other-text".getBytes(StandardCharsets.US_ASCII));

        send("GET file://" + other.getPath() + " HTTP/1.1\r\n\r\n");
        assertEquals("", readUntil(client.getInputStream(), null));

        client.close();
        client = new Socket(LOOPBACK, client.getPort());
        send("GET file://" + page.getPath() + " HTTP/1.1\r\n\r\n");
        String response = readUntil(client.getInputStream(), null);
        // The page goes out after a header that gives its content type.
        assertTrue(response, response.contains("text/html") && response.endsWith("<html>page</html>"));
    }

    @Test
    public void secondServiceOnSamePortReportsListeningError() throws Exception {
        Listener second = new Listener();
        ProxyService other = new ProxyService(context, second);
        other.start();
        assertTrue(second.done.await(5, TimeUnit.SECONDS));
        assertEquals(-2, second.progress);
        other.stop();
    }

    private int startUpstream(Upstream handler) throws IOException {
        upstream = new ServerSocket(0, 5, LOOPBACK);
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = upstream.accept()) {
                    upstreamHits.incrementAndGet();
                    handler.serve(socket);
                    socket.getOutputStream().flush();
                    socket.shutdownOutput();
                    socket.getInputStream().read();
                } catch (IOException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return upstream.getLocalPort();
    }

    private void send(String text) throws IOException {
        OutputStream out = client.getOutputStream();
        out.write(text.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** Reads until the text ends with {@code marker}, or to the end of the stream when it is null. */
    private static String readUntil(InputStream in, String marker) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            bytes.write(b);
            if (marker != null && bytes.toString(StandardCharsets.US_ASCII).endsWith(marker)) {
                break;
            }
        }
        return bytes.toString(StandardCharsets.US_ASCII);
    }

    private static final class Listener implements ProgressListener {
        final CountDownLatch done = new CountDownLatch(1);
        volatile int progress;

        @Override
        public void onComplete() {
            done.countDown();
        }

        @Override
        public void onProgress(int value) {
            progress = value;
            done.countDown();
        }
    }
}
