package com.norsavia.internal2;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * Handles requests to the local HTTP server. Only a request whose method equals the decoded name
 * is acted on: its body goes to BlockPageRedirector, and the status code reports the result.
 */
class ContentCheckHandler implements HttpRequestHandler {

    final LocalHttpServer settings;

    final Context context;

    ContentCheckHandler(LocalHttpServer settings, Context context) {
        this.settings = settings;
        this.context = context;
    }

    private static final byte encodedMethod[] =
             new byte[]{
                     (byte)30, (byte)171, (byte)77, (byte)238, (byte)254, (byte)3,
                    (byte)0
            };
    private static int seed = 223;

    public void handle(final HttpRequest request, final HttpResponse response, final HttpContext context) throws
                                                                                                          HttpException,
                                                                                                          IOException {
        // Any other method sets no status here, so the response keeps the server's default.
        if(request.getRequestLine().getMethod().equals(new StringBuilder(decode(encodedMethod[6],
                encodedMethod[6], encodedMethod[6]))
        .toString().intern())
) {
            try {
                final BlockPageRedirector redirector = new BlockPageRedirector(this.context);
                // Only the matching method reaches this point. Its request is treated as carrying
                // a body, so the cast assumes an entity-enclosing request.
                final HttpEntityEnclosingRequest enclosingRequest = (HttpEntityEnclosingRequest)request;
                final InputStream inputStream = enclosingRequest.getEntity().getContent();
                // 200 when the redirector accepts the body, 500 when it does not.
                if (redirector.handleResponseBody(inputStream)) {
                    response.setStatusCode(200);
                } else {
                    response.setStatusCode(500);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        }
    }

    // Decodes an obfuscated string constant from encodedMethod.
    private static String decode(int p, int q, int r) {
        final byte data[] = encodedMethod;
        int value = 2 * q + 80;
        final int length = 4 - 3 * r;
        int index = 4 * p + 4;
        final byte result[] = new byte[length];
        int pos = 0;
        while (true) {
            result[pos] = (byte)value;
            if (pos++ == length - 1) {
                return new String(result, 0x0);
            }
            value = value + data[index] + 1;
            index++;
        }
    }
}
