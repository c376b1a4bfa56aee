package com.norsavia.certificatechecker;

import static org.junit.Assert.assertEquals;

import com.norsavia.SdkTestSupport;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.secureconnection.SecureConnectionTestSupport;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CertificateCheckServiceTest {

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.startSdk();
    }

    @Test(expected = SdkLicenseViolationException.class)
    public void publicCallNeedsTheKeyLicence() throws Exception {
        new CertificateCheckService();
    }

    private static CertificateCheckVerdict verdictOf(String keystore) throws Exception {
        HttpsServer server = SecureConnectionTestSupport.startServer(keystore);
        try {
            return SecureConnectionTestSupport.certificateService()
                    .checkCertificate(SecureConnectionTestSupport.url(server, "/")).getVerdict();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void serverWithATrustedCertificateIsTrusted() throws Exception {
        assertEquals(CertificateCheckVerdict.Trusted, verdictOf("server.p12"));
    }

    @Test
    public void serverWithAMarkedCertificateIsUntrusted() throws Exception {
        assertEquals(CertificateCheckVerdict.Untrusted, verdictOf("marked.p12"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void onlyHttpsUrlsAreChecked() throws Exception {
        SecureConnectionTestSupport.certificateService().checkCertificate("http://localhost/");
    }
}
