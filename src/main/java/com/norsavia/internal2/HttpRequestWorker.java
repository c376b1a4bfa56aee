/*
 * Runs one HTTP POST at a time and reports the outcome to a ResultListener as an
 * HttpResponseResult. submit, or PreparedRequest.isReady, reaches executeRequest, which claims the
 * running flag and calls run directly on the caller's thread. run prepares the request, builds the
 * client through HttpClientFactory and executes it, then maps the outcome to a code: 0 for
 * success, -3 for a non-200 status or general failure, -4 for SSL errors and -5 for a null
 * response. cleanup discards the client and factory and clears the flag so that the next request
 * can start.
 */
package com.norsavia.internal2;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

final class HttpRequestWorker implements Runnable {

    /**
     * Set by executeRequest just before run. run relies on it being non-null.
     */
    private PreparedRequest request;

    private BaseDatabase config;

    private char[] password;

    /**
     * True while a request is in flight. A second executeRequest during that time returns false
     * instead of queuing.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Created lazily in run. Because cleanup nulls it at the end of every run, each request in
     * practice gets a new client.
     */
    private HttpClient httpClient;

    private HttpClientFactory clientFactory;

    private ResultListener listener;

    public HttpRequestWorker(ResultListener p) {
        listener = p;
    }



    @Override
    public synchronized void run() {
        HttpResponseResult responseResult;
        HttpResponse httpResponse = null;
        int errorCode = -3;
        String rawData;
        try {
            // This must run before the factory is built, because it fills in request.host and
            // request.port, which the factory reads.
            this.request.prepare();

            if (this.httpClient == null) {

                if (this.clientFactory == null) {
                    this.clientFactory = new HttpClientFactory(this.request.host, this.request.port, this.config, this.password);
                }

                this.httpClient = clientFactory.createClient();
            }

            final HttpPost httpPost = this.request.httpPost;

            // clientFactory is non-null here because it is either kept from a previous request or
            // created just above, and cleanup always nulls it together with httpClient.
            HttpContext localContext = this.clientFactory.createContext();

            HttpResponse response = this.httpClient.execute(httpPost, localContext);
            httpResponse = response;
            if (response == null) {
                errorCode = -5;
                responseResult = new HttpResponseResult(errorCode, decodeString(encodedData[6], encodedData[6], encodedData[6]).intern(), httpResponse);
                this.listener.onResult(responseResult);
                cleanup();
                return;
            }
            final int statusCode = response.getStatusLine().getStatusCode();

            // Only 200 counts as success, so other 2xx codes such as 204 are also reported as -3,
            // with the status line appended to the message.
            if (statusCode != HttpStatus.SC_OK) {
                errorCode = -3;
                responseResult = new HttpResponseResult(errorCode, decodeString(seed & 0x28, encodedData[2], encodedData[2] + 2).intern() + response.getStatusLine(), httpResponse);
                this.listener.onResult(responseResult);
                cleanup();
                return;
            }

            HttpEntity httpEntity = response.getEntity();

            if (httpEntity != null) {
                // The whole entity is buffered into memory before it is read as text in the
                // platform's default charset.
                InputStream is = new ByteArrayInputStream(EntityUtils.toByteArray(httpEntity));
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.defaultCharset()));
                StringBuilder sb = new StringBuilder();

                String line = null;
                try {
                    // readLine drops line terminators, so a multi-line body is joined into one
                    // string with no separators.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                } catch (IOException e) {
                    // A read error keeps whatever text was collected so far, and the code still
                    // becomes 0.
                    e.printStackTrace();
                } finally {
                    is.close();
                    reader.close();
                }

                rawData = sb.toString();

                errorCode = 0;

            } else {
                // A 200 response with no entity keeps errorCode -3 and carries a fixed decoded
                // message.
                rawData = decodeString(encodedData[3], encodedData[13], encodedData[13] + 5).intern();
            }
        } catch (ClientProtocolException e) {
            rawData = e.toString();
        } catch (Exception e) {

            // Only SSLException changes the code, to -4. Other exceptions keep -3, and every
            // exception passes its toString as the message.
            if (e instanceof SSLException) {
                errorCode = -4;
                e.printStackTrace();
            }

            rawData = e.toString();
        }

        // cleanup runs before the listener is notified, so running is already false and the
        // listener may start another request from inside onResult.
        cleanup();
        responseResult = new HttpResponseResult(errorCode, rawData, httpResponse);
        this.listener.onResult(responseResult);
    }

    /**
     * Takes effect when the next factory is created, which happens at the start of each request
     * after cleanup.
     */
    public void setConfig(BaseDatabase config, char[] password) {
        this.config = config;
        this.password = password;
    }

    /**
     * Returns false for a null argument or when a request is already running. Otherwise it blocks
     * until run has finished and the listener has been called.
     */
    public boolean submit(String url, String request) {
        if (url == null || request == null)
            return false;

        PreparedRequest preparedRequest = new PreparedRequest(this, url, request);

        return executeRequest(preparedRequest);
    }

    /**
     * Builds the request without sending it. The caller sends it later through isReady, and only
     * then is the running flag checked.
     */
    public ServiceCallback createRequest(String url, String request) {
        if (url == null || request == null)
            return null;

        return new PreparedRequest(this, url, request);
    }

    /**
     * compareAndSet lets exactly one caller claim the flag. The request is stored only after a
     * successful claim, so a refused call never replaces the in-flight request.
     */
    final boolean executeRequest(PreparedRequest r) {
        if (running.compareAndSet(false, true)) {
            this.request = r;
            run();
            return true;
        }

        return false;
    }

    /**
     * Shutting down the connection manager releases the client's connections. Any exception is
     * ignored so that running is always reset.
     */
    private void cleanup() {
        try {
            if (this.httpClient != null) {
                httpClient.getConnectionManager().shutdown();

                this.httpClient = null;
            }

            if (this.clientFactory != null) {
                this.clientFactory = null;
            }

        } catch (Exception e) {
        }

        running.set(false);

    }

    private static final byte[] encodedData = {0x31, (byte) 0x94, 0x3, 0x11, 0x30, 0x3, 0x0, 0x6, (byte) 0xb1, 0x55, (byte) 0xf6, 0x11, 0x0, 0x2, 0x2, 0x8, (byte) 0xf5, (byte) 0xd8, (byte) 0xe9, 0x2f, 0x3, (byte) 0xff, (byte) 0xd8, 0x2c, 0x9, (byte) 0xf8, 0xe, 0x8, (byte) 0xaa, 0x4c, 0xd, (byte) 0xb0, 0x51, 0xa, (byte) 0xfa, 0x3, 0x24, (byte) 0xb4, 0x55, (byte) 0xf6, 0x11, 0x0, 0x2, 0x2, 0x8, (byte) 0xf5};

    private static int seed = 0xf0;

    // Rebuilds a string from the delta-encoded table.
    private static String decodeString(int positionSeed, int valueSeed, int lengthSeed) {
        byte[] table = encodedData;
        int value = 78 - 3 * valueSeed;
        int index = 0;
        int size = lengthSeed + 11;
        int position = 35 - positionSeed;
        byte[] out = new byte[size];
        size--;
        int previous = 0;
        int delta = 0;
        int emit;
        if (table == null) {
            previous = position;
            delta = size;
            emit = 0;
        } else {
            emit = 1;
        }
        while (true) {
            if (emit != 0) {
                out[index] = (byte) value;
                int current = index;
                position++;
                index++;
                if (current == size) {
                    return new String(out, 0);
                }
                previous = value;
                delta = table[position];
                emit = 0;
                continue;
            }
            value = previous + delta - 3;
            emit = 1;
        }
    }

}
