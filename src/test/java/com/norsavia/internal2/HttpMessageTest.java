package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrarex.components.webfilter.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The proxy's HTTP parsing: request lines, request bodies and the response bodies it relays. */
@RunWith(RobolectricTestRunner.class)
public class HttpMessageTest {

    @Test
    public void postKeepsItsBodyAndGoesOnInOriginForm() throws Exception {
        Request request = request("POST http://localhost:8000/form?a=1 HTTP/1.1\r\n"
                + "Content-Length: 3\r\n\r\nabcNEXT");
        assertEquals(Request.Method.POST, request.getMethod());
        assertEquals(8000, request.getUri().getPort());
        String sent = written(request);
        assertTrue(sent, sent.startsWith("POST /form?a=1 HTTP/1.1\r\n"));
        assertTrue(sent, sent.endsWith("\r\n\r\nabc"));
    }

    @Test
    public void unknownOrMalformedRequestLinesAreRefused() throws Exception {
        try {
            request("BREW http://localhost/pot HTTP/1.1\r\n\r\n");
            throw new AssertionError("unknown method accepted");
        } catch (UnsupportedOperationException expected) {
            // refused
        }
        try {
            request("GET\r\n\r\n");
            throw new AssertionError("malformed line accepted");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    @Test
    public void chunkedResponseIsRelayedChunkByChunk() throws Exception {
        FilteredResponse response = new FilteredResponse(stream("HTTP/1.1 200 OK\r\n"
                + "Transfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n0\r\n\r\n"), request("GET http://localhost/ HTTP/1.1\r\n\r\n"));
        assertTrue(response.isChunked());
        assertTrue(written(response).endsWith("\r\n\r\n5\r\nhello\r\n0\r\n\r\n"));
    }

    @Test
    public void responsesToHeadAndNoContentCarryNoBody() throws Exception {
        String head = written(new FilteredResponse(stream("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nextra"),
                request("HEAD http://localhost/ HTTP/1.1\r\n\r\n")));
        assertFalse(head, head.contains("extra"));
        FilteredResponse noContent = new FilteredResponse(stream("HTTP/1.1 204 No Content\r\n\r\nextra"),
                request("GET http://localhost/ HTTP/1.1\r\n\r\n"));
        assertFalse(noContent.usesCloseDelimitedBody());
        assertFalse(written(noContent).contains("extra"));
    }

    private static Request request(String text) throws Exception {
        return new Request(stream(text), false);
    }

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII));
    }

    private static String written(HttpMessage message) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        return out.toString(StandardCharsets.US_ASCII);
    }
}
