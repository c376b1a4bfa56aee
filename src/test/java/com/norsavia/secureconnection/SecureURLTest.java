package com.norsavia.secureconnection;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.evvania.ksn.locator.ServiceLocator;
import com.norsavia.SdkTestSupport;
import com.norsavia.license.SdkLicenseViolationException;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureURLTest {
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

    @Test(expected = SdkLicenseViolationException.class)
    public void publicCallNeedsTheKeyLicence() throws Exception {
        new SecureURL(context, SecureConnectionTestSupport.url(server, "/"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void onlyHttpsUrlsAreTaken() throws Exception {
        new SecureURL(context, "http://localhost/");
    }

    @Test
    public void checkedConnectionGivesTheBodyUnderTheHostName() throws Exception {
        SecureURL url = SecureConnectionTestSupport.secureUrl(context, SecureConnectionTestSupport.url(server, "/page"));
        HttpsURLConnection connection = url.openConnection();
        try (InputStream in = connection.getInputStream()) {
            assertEquals("body of /page", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("localhost", connection.getURL().getHost());
    }

    @Test
    public void pathHoldingTheHostNameIsAskedAsGiven() throws Exception {
        try (InputStream in = SecureConnectionTestSupport.secureUrl(context,
                SecureConnectionTestSupport.url(server, "/localhost")).openStream()) {
            assertEquals("body of /localhost", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void connectionOverTheProtocolFilteringSocketGivesTheBody() throws Exception {
        SecureURL url = SecureConnectionTestSupport.secureUrl(context, SecureConnectionTestSupport.url(server, "/filtered"));
        url.setUseSSLProtocols(false);
        try (InputStream in = url.openStream()) {
            assertEquals("body of /filtered", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test(expected = UntrustedCertificateException.class)
    public void untrustedCertificateIsRefused() throws Exception {
        server.stop(0);
        server = SecureConnectionTestSupport.startServer("marked.p12");
        SecureConnectionTestSupport.secureUrl(context, SecureConnectionTestSupport.url(server, "/")).openConnection();
    }

    @Test(expected = UntrustedUrlReputationException.class)
    public void untrustedUrlReputationIsRefused() throws Exception {
        File dataDir = new File(ServiceLocator.getInstance().getSystemSettings().getDataDir());
        try (FileWriter list = new FileWriter(new File(dataDir, "url_categories.txt"))) {
            list.write("bad-reputation-page 2 0\n");
        }
        SecureConnectionTestSupport.secureUrl(context, SecureConnectionTestSupport.url(server, "/bad-reputation-page"))
                .openStream();
    }

    @Test(expected = UntrustedDnsException.class)
    public void hostOutsideTheTrustedAddressesIsRefused() throws Exception {
        SecureURL url = SecureConnectionTestSupport.secureUrl(context, SecureConnectionTestSupport.url(server, "/"));
        url.setTrustedIpv4Addresses(Collections.singletonList("10.9.9.9"));
        url.openConnection();
    }
}
