package com.norsavia.secureconnection;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.evvania.ksn.locator.ServiceLocator;
import com.norsavia.SdkTestSupport;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileWriter;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureHttpClientTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpsServer server;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.startSdk();
        server = SecureConnectionTestSupport.startServer("server.p12");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void checkedRequestGivesTheResponse() throws Exception {
        HttpResponse response = SecureConnectionTestSupport.httpClient(context, false)
                .execute(new HttpGet(SecureConnectionTestSupport.url(server, "/client")));
        assertEquals(200, response.getStatusLine().getStatusCode());
        assertEquals("body of /client", EntityUtils.toString(response.getEntity()));
    }

    @Test
    public void clientStillVerifiesAfterAnotherIsMade() throws Exception {
        SecureHttpClient first = SecureConnectionTestSupport.httpClient(context, false);
        SecureConnectionTestSupport.httpClient(context, false);
        HttpResponse response = first.execute(new HttpGet(SecureConnectionTestSupport.url(server, "/first")));
        assertEquals("body of /first", EntityUtils.toString(response.getEntity()));
    }

    @Test
    public void requestOverTheProtocolFilteringSocketGivesTheResponse() throws Exception {
        HttpResponse response = SecureConnectionTestSupport.httpClient(context, true)
                .execute(new HttpGet(SecureConnectionTestSupport.url(server, "/wrapped")));
        assertEquals("body of /wrapped", EntityUtils.toString(response.getEntity()));
    }

    @Test(expected = IllegalStateException.class)
    public void closedClientSendsNoRequest() throws Exception {
        SecureHttpClient client = SecureConnectionTestSupport.httpClient(context, false);
        client.close();
        client.execute(new HttpGet(SecureConnectionTestSupport.url(server, "/closed")));
    }

    @Test(expected = UntrustedCertificateException.class)
    public void untrustedCertificateIsRefused() throws Exception {
        server.stop(0);
        server = SecureConnectionTestSupport.startServer("marked.p12");
        SecureConnectionTestSupport.httpClient(context, false).execute(new HttpGet(SecureConnectionTestSupport.url(server, "/")));
    }

    @Test(expected = UntrustedUrlReputationException.class)
    public void untrustedUrlReputationIsRefused() throws Exception {
        File dataDir = new File(ServiceLocator.getInstance().getSystemSettings().getDataDir());
        try (FileWriter list = new FileWriter(new File(dataDir, "url_categories.txt"))) {
            list.write("bad-client-page 2 0\n");
        }
        SecureConnectionTestSupport.httpClient(context, false)
                .execute(new HttpGet(SecureConnectionTestSupport.url(server, "/bad-client-page")));
    }

    @Test(expected = UntrustedDnsException.class)
    public void spoofedAnswerIsRefusedInStrictMode() throws Exception {
        SecureHttpClient client = SecureConnectionTestSupport.httpClient(context, false);
        client.setStrictModeEnabled(true);
        client.execute(new HttpGet("https://192.0.2.5/"));
    }
}
