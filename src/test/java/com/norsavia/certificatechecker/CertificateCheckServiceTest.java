package com.norsavia.certificatechecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsavia.SdkTestSupport;
import com.norsavia.internal2.PluginTestSupport;
import com.norsavia.plugins.impl.KfpStatisticPluginImpl;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.secureconnection.SecureConnectionTestSupport;
import com.sun.net.httpserver.HttpsServer;

import java.lang.reflect.Constructor;

import javax.net.ssl.SSLHandshakeException;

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
        return verdictOf(SecureConnectionTestSupport.certificateService(), keystore);
    }

    private static CertificateCheckVerdict verdictOf(CertificateCheckService service, String keystore)
            throws Exception {
        HttpsServer server = SecureConnectionTestSupport.startServer(keystore);
        try {
            return service.checkCertificate(SecureConnectionTestSupport.url(server, "/")).getVerdict();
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

    @Test(expected = SSLHandshakeException.class)
    public void serverOfAnUnknownAuthorityIsRefusedBeforeTheCheck() throws Exception {
        verdictOf("foreign.p12");
    }

    @Test
    public void onlyUntrustedCertificatesAreReportedToStatistics() throws Exception {
        CertificateCheckService service = SecureConnectionTestSupport.certificateService();
        Constructor<?> reporter = Class.forName(CertificateCheckService.class.getName() + "$InvalidCertificateReporter")
                .getDeclaredConstructor(KfpStatisticPluginImpl.class);
        reporter.setAccessible(true);
        SecureConnectionTestSupport.set(service, "mReporter", reporter.newInstance(PluginTestSupport.statisticsPlugin()));
        String before = SdkTestSupport.stubState("kfp.invalidCertificate");

        verdictOf(service, "server.p12");
        assertEquals(before, SdkTestSupport.stubState("kfp.invalidCertificate"));
        verdictOf(service, "marked.p12");
        String report = SdkTestSupport.stubState("kfp.invalidCertificate");
        // url|ip|extended verdict|certificates: the server's leaf and the test CA
        assertTrue(report, report.contains("localhost") && report.endsWith("|127.0.0.1|0|2"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void onlyHttpsUrlsAreChecked() throws Exception {
        SecureConnectionTestSupport.certificateService().checkCertificate("http://localhost/");
    }
}
