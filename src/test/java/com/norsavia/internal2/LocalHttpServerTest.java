package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dorrarex.components.webfilter.Request;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The local server on a loopback port: the config handler and the block-page callback, whose
 * token comes from BlockPageRedirector.filterStream. The page marker and the JSON keys are the
 * code's hidden strings: the test takes them at run time from BlockPageRedirector's own decoder,
 * called with the arguments its own calls use.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalHttpServerTest {
    private final Application app = RuntimeEnvironment.getApplication();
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
    public void blockPagePostWithAnIssuedTokenStartsTheActivity() throws Exception {
        String token = issueTokens(1).get(0);

        assertEquals(500, post(body("not-issued")));
        assertNull(shadowOf(app).getNextStartedActivity());

        assertEquals(200, post(body(token)));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("x.action", started.getAction());
        assertTrue(started.hasCategory("x.category"));
        assertTrue(started.getExtras().keySet().stream()
                .anyMatch(k -> "x-extra".equals(started.getStringExtra(k))));
    }

    @Test
    public void onlyTheTenNewestTokensAreHonoured() throws Exception {
        List<String> tokens = issueTokens(11);
        assertEquals(500, post(body(tokens.get(0))));
        assertEquals(200, post(body(tokens.get(10))));
    }

    /** The same callback as the proxy hands it to the redirector (ProxyService's handler). */
    @Test
    public void proxiedBlockPagePostIsAnsweredByTheRedirector() throws Exception {
        BlockPageRedirector redirector = new BlockPageRedirector(app);
        String token = issueTokens(1).get(0);
        ByteArrayOutputStream refused = new ByteArrayOutputStream();
        ByteArrayOutputStream accepted = new ByteArrayOutputStream();

        assertEquals(2, redirector.handleRequest(proxied("GET", ""), new ByteArrayOutputStream()));
        assertEquals(1, redirector.handleRequest(proxied("POST", body("not-issued")), refused));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, redirector.handleRequest(proxied("POST", body(token)), accepted));
        assertEquals("x.action", shadowOf(app).getNextStartedActivity().getAction());
        assertNotEquals(refused.toString(), accepted.toString());
    }

    /** A page with the token marker on each of count lines, through filterStream. */
    private static List<String> issueTokens(int count) throws Exception {
        String marker = hidden(t(17), t(17) | 0x66, t(11));
        String page = ("[" + marker + "]\n").repeat(count);
        String filtered = new String(BlockPageRedirector.filterStream(new ByteArrayInputStream(
                page.getBytes(Charset.defaultCharset()))).readAllBytes(), Charset.defaultCharset());
        List<String> tokens = new ArrayList<>();
        Matcher m = Pattern.compile("\\[([^]]*)]").matcher(filtered);
        while (m.find()) {
            assertNotEquals(marker, m.group(1));
            tokens.add(m.group(1));
        }
        assertEquals(count, tokens.size());
        return tokens;
    }

    private static Request proxied(String method, String body) throws Exception {
        return new Request(new ByteArrayInputStream((method + " http://localhost/" + BlockPageRedirector.blockHost
                + " HTTP/1.1\r\nContent-Length: " + body.length() + "\r\n\r\n" + body)
                .getBytes(Charset.defaultCharset())), false);
    }

    private static String body(String token) throws Exception {
        byte b = t(50);
        return new JSONObject()
                .put(hidden(t(11), t(39), t(39) | 68), token)
                .put(hidden(t(6), 101, 63), "x.category")
                .put(hidden(b, (byte) (25 | b), (byte) (b | 57)), "x.action")
                .put(hidden(t(6), (byte) (t(65) + 1), 76), "x-extra")
                .put(hidden(t(22), t(11), t(11) | 72), Intent.FLAG_ACTIVITY_NEW_TASK)
                .toString();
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

    private static byte t(int index) throws Exception {
        Field table = BlockPageRedirector.class.getDeclaredField("encodedTable");
        table.setAccessible(true);
        return ((byte[]) table.get(null))[index];
    }

    private static String hidden(int a, int b, int c) throws Exception {
        Method decode = BlockPageRedirector.class.getDeclaredMethod(
                "decodeString", int.class, int.class, int.class);
        decode.setAccessible(true);
        return (String) decode.invoke(null, a, b, c);
    }
}
