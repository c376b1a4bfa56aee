package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FileRequestHandlerTest {
    /**
     * The handler drops a fixed-length prefix of the path before it looks the file up; a run of
     * "./" segments resolves to the served dir whatever that length is.
     */
    private static final String SERVED = "/" + "./".repeat(20);

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void servesKnownFilesOnly() throws Exception {
        File dir = FileRequestHandler.getDataFile(context);
        dir.mkdirs();
        write(new File(dir, "page.html"), "<p>page</p>");
        write(new File(dir, "data.zzz"), "data");
        FileRequestHandler handler = new FileRequestHandler(context);

        HttpResponse page = get(handler, SERVED + "page.html");
        assertEquals(200, page.getStatusLine().getStatusCode());
        assertNotNull(MimeTypes.getMimeType("page.html"));
        assertEquals(MimeTypes.getMimeType("page.html"), page.getEntity().getContentType().getValue());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        page.getEntity().writeTo(body);
        assertEquals("<p>page</p>", body.toString(StandardCharsets.UTF_8));

        assertEquals(404, get(handler, "/missing.html").getStatusLine().getStatusCode());
        assertEquals(400, get(handler, SERVED + "data.zzz").getStatusLine().getStatusCode());
    }

    private static HttpResponse get(FileRequestHandler handler, String path) throws Exception {
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        handler.handle(new BasicHttpRequest("GET", path), response, new BasicHttpContext());
        return response;
    }

    private static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
