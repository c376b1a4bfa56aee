package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.dorrarex.components.webfilter.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The local server on a loopback port: the config handler and the block-page callback. The
 * callback's JSON keys and the page's token marker are strings the code hides, so only a body it
 * refuses is sent, and the tokens kept are read from the redirector's own set.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalHttpServerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private static final String REFUSED = "{\"x\":\"not-issued\"}";
    private final AtomicInteger configRequests = new AtomicInteger();
    private LocalHttpServer server;

    @Before
    public void start() {
        ConfigRequestHandler config = new ConfigRequestHandler();
        config.setListener(configRequests::incrementAndGet);
        server = new LocalHttpServer(app, config);
        server.startServer();
    }

    @After
    public void stop() {
        server.stopServer();
    }

    @Test
    public void configGetAnswersAsTheHandlerSays() throws Exception {
        assertTrue(server.getPort() > 0);
        HttpURLConnection get = open(ConfigRequestHandler.getPathPrefix());
        assertEquals(400, get.getResponseCode());
        assertTrue(get.getErrorStream().read() != -1);
        assertEquals(1, configRequests.get());
    }

    @Test
    public void blockPagePostWithoutAnIssuedTokenIsRefused() throws Exception {
        assertEquals(500, post(REFUSED));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void onlyTheTenNewestTokensAreKept() {
        Set<String> pending = ReflectionHelpers.getStaticField(BlockPageRedirector.class, "pendingTokens");
        pending.clear();
        List<String> tokens = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            tokens.add("token-" + i);
            ReflectionHelpers.callStaticMethod(BlockPageRedirector.class, "rememberToken",
                    ClassParameter.from(String.class, tokens.get(i)));
        }
        assertEquals(tokens.subList(1, 11), new ArrayList<>(pending));
    }

    /** The same callback as the proxy hands it to the redirector (ProxyService's handler). */
    @Test
    public void proxiedBlockPagePostIsAnsweredByTheRedirector() throws Exception {
        BlockPageRedirector redirector = new BlockPageRedirector(app);
        ByteArrayOutputStream refused = new ByteArrayOutputStream();

        assertEquals(2, redirector.handleRequest(proxied("GET", ""), new ByteArrayOutputStream()));
        assertEquals(1, redirector.handleRequest(proxied("POST", REFUSED), refused));
        assertTrue(refused.size() > 0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static Request proxied(String method, String body) throws Exception {
        return new Request(new ByteArrayInputStream((method + " http://localhost/" + BlockPageRedirector.blockHost
                + " HTTP/1.1\r\nContent-Length: " + body.length() + "\r\n\r\n" + body)
                .getBytes(Charset.defaultCharset())), false);
    }

    private int post(String body) throws Exception {
        HttpURLConnection post = open("/" + BlockPageRedirector.blockHost);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(body.getBytes(Charset.defaultCharset()));
        }
        return post.getResponseCode();
    }

    private HttpURLConnection open(String path) throws Exception {
        return (HttpURLConnection) new URL("http://localhost:" + server.getPort() + path)
                .openConnection();
    }
}
