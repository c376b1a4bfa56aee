package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The licence requests' transport: what a reply, a refusal and an unreachable server give the
 * tasks (the error code that ServerRequestTask reads and the body it parses).
 */
@RunWith(RobolectricTestRunner.class)
public class HttpSessionTest {
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/ok", exchange -> reply(exchange, 200, "{\"a\":1}"));
        server.createContext("/busy", exchange -> reply(exchange, 429, "later"));
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int status, String body)
            throws java.io.IOException {
        exchange.getRequestBody().readAllBytes();
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static HttpSession session() {
        // No certificate file in the bases: the client goes on without its own SSL scheme.
        return new HttpSession(new BaseDatabaseFile(new File("no-such-keystore")), "placeholder".toCharArray());
    }

    @Test
    public void aReplyGivesCode0AndItsBody() {
        HttpSession session = session();
        assertTrue(session.submit(base + "/ok", "{}"));
        assertEquals(0, session.getErrorCode());
        assertEquals("{\"a\":1}", session.getBody());
        assertEquals(200, session.getResult().getTimeout());
    }

    @Test
    public void aRefusalGivesCodeMinus3AndNoBody() {
        HttpSession session = session();
        assertTrue(session.submit(base + "/busy", "{}"));
        assertEquals(-3, session.getErrorCode());
        assertNull(session.getBody());
        assertEquals(429, session.getResult().getTimeout());
    }

    @Test
    public void anUnreachableServerGivesCodeMinus3() {
        HttpSession session = session();
        assertTrue(session.submit("https://licence.invalid/check", "{}"));
        assertEquals(-3, session.getErrorCode());
        assertNull(session.getBody());
    }
}
