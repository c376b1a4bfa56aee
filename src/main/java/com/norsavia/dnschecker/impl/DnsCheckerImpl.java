/*
 * Implements the two DNS trust checks. One intersects a host's resolved addresses with a
 * caller-supplied list; the other sends the raw addresses to a native routine and acts on the
 * verdict it returns. The native handle is created in the constructor after a license check and
 * released in finalize, and every native call uses it. Host resolution merges the platform's
 * answer with extra IPv6 addresses from native code. Addresses judged untrusted are passed to
 * StatisticsScheduler.reportList.
 */
package com.norsavia.dnschecker.impl;

import com.norsavia.dnschecker.DnsCheckResult;
import com.norsavia.dnschecker.DnsCheckVerdict;
import com.norsavia.internal2.LicenseChecker;
import com.norsavia.internal2.StatisticsScheduler;
import com.norsavia.internal2.UrlUtils;
import com.norsavia.license.SdkLicenseViolationException;
import com.evvania.ksn.locator.ServiceLocator;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DnsCheckerImpl {
    private static final String     logTag = DnsCheckerImpl.class.getSimpleName();
    /**
     * Value returned by init and passed to checkURL and release; finalize sets it to zero after
     * release.
     */
    private int nativeHandle;

    public DnsCheckerImpl() throws SdkLicenseViolationException {
        // If the license check throws, init never runs, so no native handle is created.
        LicenseChecker.check();
        nativeHandle = init(ServiceLocator.getInstance().getHandle());
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            release(nativeHandle);
            nativeHandle = 0;
        } finally {
            super.finalize();
        }
    }

    /**
     *
     * @param hostname проверяемый URL
     * @param trustedIpList список доверенных IP
     * @return адреса, входящие и в результат разрешения DNS, и в заданный список доверенных ip-адресов
     * @throws MalformedURLException проверяемый URL некорректен
     * @throws UnknownHostException возникла DNS ошибка.
     */
    public List<String> checkTrustedAddresses(String hostname, Collection<String> trustedIpList) throws MalformedURLException, UnknownHostException {
        URL url = UrlUtils.parseHttpUrl(hostname);
        // Only the host part of the parsed URL is resolved, so a path or port in the input does
        // not affect the lookup.
        List<InetAddress> resolvedAddresses = resolveAddresses(url.getHost());
        List<String> trustedAddresses = filterAddresses(resolvedAddresses, trustedIpList);
        // When no resolved address is trusted, the whole resolved list is reported under the
        // hostname string exactly as the caller passed it, not the parsed host.
        if (trustedAddresses.isEmpty()) {
            StatisticsScheduler.reportList(hostname, toHostAddresses(resolvedAddresses));
        }
        return trustedAddresses;
    }

    /**
     *
     * @param url хост запроса
     * @param ipAddresses список адресов, полученных в результате DNS разрешения
     * @return список проверенных адресов, признанных доверенными
     * @throws MalformedURLException некорректушб URL
     * @throws UnknownHostException адрес не удалось разрешить
     */
    public DnsCheckResult checkResolvedAddresses(URL url, List<InetAddress> ipAddresses) throws MalformedURLException, UnknownHostException {
        // Addresses go to native code as raw bytes, 4 per IPv4 and 16 per IPv6 address, in the
        // same order as ipAddresses.
        byte[][] addresses = new byte[ipAddresses.size()][];
        for (int i = 0; i < ipAddresses.size(); i++) {
            addresses[i] = ipAddresses.get(i).getAddress();
        }
        DnsCheckNativeResult nativeResult;
        try {
            nativeResult = checkURL(nativeHandle, url.getHost(), addresses);
        } catch (IOException e) {
            return new DnsCheckResult(DnsCheckVerdict.CloudUnreachable, Collections.<String>emptyList());
        }
        DnsCheckVerdict verdict = nativeResult.getVerdict();
        DnsCheckResult checkResult;

        if (verdict == DnsCheckVerdict.Partial ||
            verdict == DnsCheckVerdict.Trusted) {
            // Intersects the resolved addresses with the reply's trusted list, so an IP the reply
            // names but the host did not resolve to is dropped.
            List<String> trustedIpList = filterAddresses(ipAddresses, Arrays.asList(nativeResult.getTrustedIps()));
            if (verdict == DnsCheckVerdict.Partial) {
                // For Partial, resolved addresses absent from the trusted list are reported under
                // the full URL text. For example, if the host resolves to A, B and C and only B is
                // trusted, A and C are reported.
                List<String> trustedAddresses = new ArrayList<>();
                for (String address : toHostAddresses(ipAddresses)) {
                    if (!trustedIpList.contains(address)) {
                        trustedAddresses.add(address);
                    }
                }
                StatisticsScheduler.reportList(url.toString(), trustedAddresses);
            }
            checkResult = new DnsCheckResult(verdict, trustedIpList);
        } else if (verdict == DnsCheckVerdict.Untrusted) {
            // For Untrusted, every resolved address is reported, and the reply's trusted IPs are
            // returned as given, without the intersection applied to Trusted and Partial.
            StatisticsScheduler.reportList(url.toString(), toHostAddresses(ipAddresses));
            List<String> trustedIpList = new ArrayList<>(Arrays.asList(nativeResult.getTrustedIps()));

            checkResult = new DnsCheckResult(verdict, trustedIpList);
        } else {
            // Any other verdict, such as Unknown, returns an empty list and reports nothing.
            checkResult = new DnsCheckResult(verdict, Collections.<String>emptyList());
        }
        return checkResult;
    }

    private static List<String> filterAddresses(List<InetAddress> addresses, Collection<String> servers) {
        List<String> result = new ArrayList<>();
        for (InetAddress address : addresses) {
            String string = address.getHostAddress();
            if (servers.contains(string)) {
                result.add(string);
            }
        }
        return result;
    }

    private static List<String> toHostAddresses(List<InetAddress> addresses) {
        List<String> result = new ArrayList<>(addresses.size());
        for (InetAddress address : addresses) {
            result.add(address.getHostAddress());
        }
        return result;
    }

    public static List<InetAddress> resolveAddresses(String hostname) throws UnknownHostException {
        // The HashSet merges addresses returned by both sources, so the result has no duplicates
        // but no defined order either.
        Set<InetAddress> addressSet = new HashSet<>();
        // getAllByName throws UnknownHostException when the name cannot be resolved, which ends
        // the lookup before the native IPv6 query runs.
        addressSet.addAll(Arrays.asList(InetAddress.getAllByName(hostname)));
        String[] address6 = getIpV6Addresses(hostname);
        for (String address : address6) {
            // For a literal IP string, getByName parses it without a further DNS lookup.
            addressSet.add(InetAddress.getByName(address));
        }
        return new ArrayList<>(addressSet);
    }

    /**
     *
     * @param serviceLocatorHandle дескриптор локатора сервисов
     * @return native handle
     */
    private native int init(int serviceLocatorHandle);
    private native DnsCheckNativeResult checkURL(int nativeHandle, String hostname, byte[][] addresses) throws IOException;
    private native void release(int nativeHandle);
    private static native String[] getIpV6Addresses(String hostname);
}
