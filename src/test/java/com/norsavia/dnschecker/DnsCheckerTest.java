package com.norsavia.dnschecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvania.ksn.locator.ServiceLocator;
import com.norsavia.SdkTestSupport;
import com.norsavia.dnschecker.impl.DnsCheckerImpl;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.secureconnection.SecureConnectionTestSupport;

import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DnsCheckerTest {

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.startSdk();
    }

    @Test(expected = SdkLicenseViolationException.class)
    public void publicCallNeedsTheKeyLicence() throws Exception {
        new DnsChecker();
    }

    /** The checker just behind its licence check, on the start's service locator. */
    private static DnsChecker behindTheLicenceCheck() throws Exception {
        DnsChecker checker = SecureConnectionTestSupport.allocate(DnsChecker.class);
        SecureConnectionTestSupport.set(checker, "impl",
                SecureConnectionTestSupport.dnsChecker(ServiceLocator.getInstance().getHandle()));
        return checker;
    }

    @Test
    public void hostResolvingToLoopbackIsTrusted() throws Exception {
        DnsCheckResult result = behindTheLicenceCheck().checkURL("localhost");
        assertEquals(DnsCheckVerdict.Trusted, result.getVerdict());
        assertTrue(result.getTrustedIpList().contains("127.0.0.1"));
    }

    @Test
    public void hostResolvingToASpoofedAddressIsUntrusted() throws Exception {
        DnsCheckResult result = behindTheLicenceCheck().checkURL("https://192.0.2.5/login");
        assertEquals(DnsCheckVerdict.Untrusted, result.getVerdict());
        assertEquals(Collections.emptyList(), result.getTrustedIpList());
    }

    @Test
    public void someGoodAddressesArePartialWithOnlyThose() throws Exception {
        DnsCheckResult result = SecureConnectionTestSupport.dnsChecker(ServiceLocator.getInstance().getHandle())
                .checkResolvedAddresses(new URL("http://localhost/"), Arrays.asList(
                        InetAddress.getByName("192.0.2.5"), InetAddress.getByName("127.0.0.1")));
        assertEquals(DnsCheckVerdict.Partial, result.getVerdict());
        assertEquals(Collections.singletonList("127.0.0.1"), result.getTrustedIpList());
    }

    @Test
    public void withoutTheCloudTheCheckIsCloudUnreachable() throws Exception {
        DnsCheckerImpl noCloud = SecureConnectionTestSupport.dnsChecker(0);
        DnsCheckResult result = noCloud.checkResolvedAddresses(new URL("http://localhost/"),
                Collections.singletonList(InetAddress.getByName("127.0.0.1")));
        assertEquals(DnsCheckVerdict.CloudUnreachable, result.getVerdict());
        assertEquals(Collections.emptyList(), result.getTrustedIpList());
    }

    @Test
    public void hostIsTrustedOnlyWhenItResolvesToAListedAddress() throws Exception {
        DnsChecker checker = behindTheLicenceCheck();
        assertTrue(checker.checkURL("localhost", Collections.singletonList("127.0.0.1")));
        assertFalse(checker.checkURL("localhost", Collections.singletonList("10.9.9.9")));
    }
}
