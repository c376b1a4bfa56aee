/*
 * Runs a chain of checks on a URL before a secure connection is made and returns the server
 * addresses that passed. checkUri and checkUrl both call verifyAndResolve, which rejects any
 * scheme but one fixed value, then resolves trusted IPs, then checks URL reputation, then the
 * server certificate. Each stage throws on failure, so later stages run only when earlier ones
 * pass. The allowedHosts set is shared state: when non-empty, it replaces verdict-based DNS
 * checking. selectAddress then picks one of the returned addresses, optionally probing
 * reachability with a plain socket connect.
 */
package com.norsavia.internal2;

import android.content.Context;

import com.dorrarex.components.urlchecker.UrlInfo;
import com.norsavia.certificatechecker.CertificateCheckResult;
import com.norsavia.certificatechecker.CertificateCheckService;
import com.norsavia.certificatechecker.CertificateCheckVerdict;
import com.norsavia.dnschecker.DnsCheckResult;
import com.norsavia.dnschecker.impl.DnsCheckerImpl;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.secureconnection.ConnectionMode;
import com.norsavia.secureconnection.UntrustedCertificateException;
import com.norsavia.secureconnection.UntrustedDnsException;
import com.norsavia.secureconnection.UntrustedUrlReputationException;
import com.norsavia.urlchecker.UrlCheckService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Класс выполняет проверки соединения во время установления безопасного соединения.
 */
public final class SecureConnectionChecker {
    private static final String TAG = SecureConnectionChecker.class.getSimpleName();

    // Пустая реализация: сообщения никуда не выводятся.
    public static void log(String message) {}

    private final UrlCheckService urlCheckService;
    private final CertificateCheckService certificateCheckService;
    private final DnsCheckerImpl dnsChecker;

    /**
     * Backed by a HashSet, so duplicate hosts collapse and iteration order is unspecified.
     */
    private final Collection<String> allowedHosts;


    public SecureConnectionChecker(Context context) throws SdkLicenseViolationException {
        urlCheckService = new UrlCheckService(context);
        certificateCheckService = new CertificateCheckService();
        dnsChecker = new DnsCheckerImpl();

        // The set starts empty, so resolveTrustedIps uses verdict-based DNS checking until hosts
        // are added.
        allowedHosts = new HashSet<>(0);
    }

    /**
     * Проверить соединение с сервером
     *
     * @param uri     соответствующий url
     * @param resolve отклонять недоверенные и частично доверенные адреса
     * @return разрешенные IP адреса сервера
     * @throws IOException
     */
    public List<String> checkUri(final URI uri, boolean resolve) throws IOException {
        // A URI without a scheme gives null, which isExpectedValue rejects, so the call ends in
        // IllegalArgumentException.
        return verifyAndResolve(uri.getScheme(), uri.toString(), resolve);
    }

    /**
     * Проверить соединение с сервером
     *
     * @param url     соответствующий url
     * @param resolve отклонять недоверенные и частично доверенные адреса
     * @return разрешенные IP адреса сервера
     * @throws IOException
     */
    public List<String> checkUrl(final URL url, boolean resolve) throws IOException {
        return verifyAndResolve(url.getProtocol(), url.toString(), resolve);
    }

    /**
     * Установить список хостов
     *
     * @param allowedHosts список хостов
     */
    public void setAllowedHosts(Collection<String> allowedHosts) {
        // Clearing first makes this a replacement rather than a merge. An empty collection leaves
        // the set empty and switches resolution back to verdict-based checking.
        clearAllowedHosts();
        this.allowedHosts.addAll(allowedHosts);
    }

    /**
     * Добавить хост
     *
     * @param host хост
     */
    public void addAllowedHost(String host) {
        allowedHosts.add(host);
    }

    /**
     * Очистить список хостов
     */
    public void clearAllowedHosts() {
        allowedHosts.clear();
    }

    boolean hasAllowedHosts() {
        return allowedHosts.size() > 0;
    }

    /**
     * Выбрать адрес по списку адресов
     *
     * @param addresses        список адресовы
     * @param port             port
     * @param connectionMode   режим подключения
     * @param androidProxyInfo {@link java.net.Proxy}
     * @return первый адрес для {@link com.norsavia.secureconnection.ConnectionMode#FirstIpOnly}.
     * для {@link com.norsavia.secureconnection.ConnectionMode#AllIps}
     * Вернет первый доступный адрес или <b>null<b/> если нет доступных адресов. */
    public String selectAddress(List<String> addresses,
                                int port,
                                ConnectionMode connectionMode,
                                Proxy androidProxyInfo) {
        // Null or empty input returns null before the mode is examined, so an unknown mode raises
        // no exception in that case.
        if (addresses == null || addresses.isEmpty()) {
            return null;
        }

        // FirstIpOnly returns the first entry without any network probe.
        if (connectionMode == ConnectionMode.FirstIpOnly) {
            return addresses.get(0);
        } else if (connectionMode == ConnectionMode.AllIps) {
            // With a single candidate there is nothing to choose, so it is returned unprobed even
            // if it is unreachable.
            if (addresses.size() == 1) {
                return addresses.get(0);
            }
            // Probes in list order and stops at the first success. For example, with three
            // addresses where only the second connects, two connections are attempted and the
            // second address is returned.
            for (int i = 0; i < addresses.size(); i++) {
                String address = addresses.get(i);

                boolean isReachable = isReachable(address, port, androidProxyInfo);
                log(decodeString(48, 0, 17) + address + decodeString(37, 73, 110) + isReachable);
                if (isReachable) {
                    return address;
                }
            }
            return null;
        } else {
            // Any other value lands here, including a null connectionMode, because both == tests
            // fail.
            throw new IllegalArgumentException(decodeString(29, 18, 314) + connectionMode);
        }
    }

    private boolean isReachable(String address, int port, Proxy androidProxyInfo) {
        // A port of -1 is replaced by 443. An out-of-range port makes InetSocketAddress throw
        // IllegalArgumentException, which the catch below does not handle.
        InetSocketAddress inetSocketAddress = new InetSocketAddress(address, port != -1 ? port : 443);
        Socket socket;
        if (androidProxyInfo == null) {
            socket = new Socket();
        } else {
            // When a proxy is given, the probe goes through it, so the result reflects the proxied
            // path.
            socket = new Socket(androidProxyInfo);
        }

        try {
            socket.connect(inetSocketAddress);
        } catch (IOException e) {
            return false;
        } finally {
            // The socket is closed in every case, so a successful probe leaves no open connection;
            // true is returned only after the close.
            StreamUtils.closeQuietly(socket);
        }

        return true;
    }

    /**
     * Выполнить все проверки для соединения.
     *
     * @param scheme  схема (http, https, ftp, ...)
     * @param url     переданный URL
     * @param resolve отклонять недоверенные и частично доверенные адреса
     * @return разрешенные IP адреса сервера
     * @throws IOException
     */
    private List<String> verifyAndResolve(final String scheme, final String url, boolean resolve) throws IOException {
        // equalsIgnoreCase makes the scheme test case-insensitive, and a null scheme fails it.
        if (!isExpectedValue(scheme)) {
            throw new IllegalArgumentException(String.format(decodeString(7, 20, 50), scheme));
        }

        // The addresses from the DNS step are held back until the reputation and certificate
        // checks also pass. If either of those throws, the addresses are never returned.
        final List<String> resolvedIp = resolveTrustedIps(url, resolve);
        checkUrlReputation(url);
        checkCertificate(url);

        return resolvedIp;
    }

    /**
     * Разрешить список IP адресов для заданного URL
     *
     * @param url     переданный URL
     * @param resolve отклонять недоверенные и частично доверенные адреса
     * @return разрешенные IP адреса сервера
     * @throws IOException
     */
    private List<String> resolveTrustedIps(final String url, boolean resolve) throws IOException {
        // log discards its message, but its arguments are still evaluated. new URL(url) here
        // therefore throws MalformedURLException for an unparsable URL before any check runs.
        log(String.format(decodeString(21, 6, 20), url, new URL(url).getHost()));

        // With allowed hosts configured, the DNS checker receives the whole set and the verdict
        // switch is skipped. An empty result is treated as untrusted.
        if (hasAllowedHosts()) {
            List<String> result = dnsChecker.checkTrustedAddresses(url, allowedHosts);
            if (result.size() == 0) {
                throw new UntrustedDnsException(decodeString(24, 37, 358));
            } else {
                return result;
            }
        } else {
            URL httpUrl = UrlUtils.parseHttpUrl(url);

            // Resolution uses the host of the URL as parsed by UrlUtils, not the raw string.
            List<InetAddress> resolvedAddresses = DnsCheckerImpl.resolveAddresses(httpUrl.getHost());
            DnsCheckResult dnsCheckerResult = dnsChecker.checkResolvedAddresses(httpUrl, resolvedAddresses);

            List<String> result = null;
            switch (dnsCheckerResult.getVerdict()) {
                case Trusted:
                    result = dnsCheckerResult.getTrustedIpList();
                    break;
                // With resolve false, Untrusted and Partial verdicts still return whatever trusted
                // subset the checker reported. If that subset is empty, the check after the switch
                // throws instead.
                case Untrusted:
                case Partial:
                    if (!resolve) {
                        result = dnsCheckerResult.getTrustedIpList();
                    } else {
                        throw new UntrustedDnsException(decodeString(33, 37, -1) + dnsCheckerResult.getVerdict().toString());
                    }
                    break;
                // CloudUnreachable and Unknown are rejected whatever the value of resolve.
                case CloudUnreachable:
                    throw new UntrustedDnsException(decodeString(36, 37, 385));
                case Unknown:
                    throw new UntrustedDnsException(decodeString(26, 37, 124));
                default:
                    throw new IllegalArgumentException(decodeString(35, 20, 94) + dnsCheckerResult.getVerdict());
            }

            // Covers the Trusted path and the non-resolving path: an empty trusted list becomes
            // IllegalArgumentException rather than an empty return.
            if (result == null || result.isEmpty()) {
                throw new IllegalArgumentException(decodeString(9, 21, 272) + dnsCheckerResult.getVerdict());
            }

            return result;
        }
    }

    /**
     * Проверить сертификат сервер для целевого URL
     *
     * @param url переданный URL
     * @throws IOException
     */
    private void checkCertificate(final String url) throws IOException {
        CertificateCheckResult certRes;
        try {
            certRes = certificateCheckService.checkCertificate(url);
            log(decodeString(27, 38, 197) + certRes.toString());
            // Only the Untrusted verdict rejects the connection; any other verdict passes.
            if (certRes.getVerdict() == CertificateCheckVerdict.Untrusted) { // недоверенный сертификат
                throw new UntrustedCertificateException(String.format(decodeString(0, 38, 221), decodeString(43, 20, 189)));
            }
        } catch (CertificateException e) {
            // A CertificateException from the check service is rewrapped, so callers see one
            // exception type for certificate failures.
            throw new UntrustedCertificateException(e);
        }
    }

    /**
     * Проверить репутацию для заданного URL
     *
     * @param url переданный URL
     * @throws IOException
     */
    private void checkUrlReputation(final String url) throws IOException {
        UrlInfo urlInfo = urlCheckService.checkUrl(url);
        log(decodeString(35, 20, 336) + urlInfo.mVerdict);
        // вердикт 2 считается недоверенной репутацией
        if (urlInfo.mVerdict == 2) {
            // Every other verdict value falls through and passes this check.
            throw new UntrustedUrlReputationException(String.format(decodeString(15, 38, 153), decodeString(45, 7, 352)));
        }
    }

    public static boolean isExpectedValue(final String url) {
        // Compares one decoded constant ignoring case. verifyAndResolve passes the URL's scheme
        // here, and null gives false.
        return decodeString(47, 1, 149).equalsIgnoreCase(url);
    }

    private static final byte[] encodedData = {45, 102, 97, -107, 11, 6, -50, 68, 6, -2, -1, 9, -74, 87, -16, 14, -13, 6, -5,
            18, -57, -25, 8, -53, -25, 6, -2, -1, 9, -38, 43, 6, -56, -25, 6, 79, -70, -11, 54, -2, -5, -29, 58, -1, 16,
            -43, 40, 5, 2, -75, 2, 18, -25, 6, 79, 26, 6, 3, -4, 1, 0, 4, 3, -14, 0, -67, 81, 3, -2, 6, -4, -11, 13, -2,
            -49, -25, 8, -1, 79, -75, 6, -11, 86, -1, -13, -68, 8, 66, 13, 1, -3, 4, -75, -6, 80, 0, -1, 14, -87, 26,
            -2, 4, 2, 9, -8, -77, 87, -16, 14, -13, 6, -5, 18, -57, -25, 74, 11, -82, 83, -12, -3, 3, 6, -6, 2, 11, -6,
            -42, -25, 11, 6, -50, 68, 6, -2, -1, 9, -74, 87, -16, 14, -13, 6, -5, 18, -57, -25, 54, 26, -2, 4, 2, 9, -8,
            13, 1, -3, 4, 38, -2, -1, 9, -74, 54, -2, -5, -43, 83, -12, 12, 6, 0, -18, 20, -10, 7, 0, -77, 71, -4, 9, 4,
            -6, 0, -55, -11, 74, 6, -7, 10, -52, -25, 6, 79, 26, 7, -1, 4, -1, 2, -14, 0, 35, 14, 3, -10, -2, 4, -5, -1,
            20, -14, -33, 38, -2, -1, 9, -23, 19, 14, 5, -12, -5, 3, -42, -25, 38, -2, -1, 9, -74, 68, 3, 14, 3, -10,
            -2, 4, -5, -1, 20, -14, -68, 71, 10, 4, -81, 41, 13, 1, -3, 4, -50, 84, -9, 12, -14, -68, 71, -4, 9, 4, -6,
            0, -55, -11, 87, -16, 14, -13, 6, -5, 18, -57, -25, 6, 79, 31, 4, -1, 2, -14, 0, -67, 74, 8, -79, 77, -2,
            11, 2, -83, 68, -1, 14, -70, 78, -83, 67, 4, -68, 70, 9, 4, 5, 6, -88, 71, 10, 4, -81, 87, -16, 14, -13, 6,
            -5, 18, -83, 28, -2, 0, -6, -70, 68, 13, 0, 1, -8, -1, 18, -10, 7, 0, -77, 78, 3, -10, 2, -42, -25, 30, -5,
            -40, 38, -2, -1, 9, -23, 19, 14, 5, -12, -5, 3, -42, -25, 0, 4, -67, 86, -2, -5, 11, 6, -50, 68, 6, -2, -1,
            9, -74, 87, -16, 14, -13, 6, -5, 18, -57, -25, 54, 26, 7, -1, 4, -1, 2, -14, 0, 11, 6, -50, 68, 6, -2, -1,
            9, -74, 71, -4, 9, 4, -6, 0};
    private static int decodeKey = 6;

    /**
     * Builds a string of 52 - lengthOffset bytes whose first byte is 105 - charOffset. The index
     * is bumped before each read, so the first delta comes from encodedData[start + 5]; for
     * example, start 0 reads index 5 first. The result is interned, so equal decodes share one
     * instance.
     */
    private static String decodeString(int lengthOffset, int charOffset, int start) {
        final byte[] encoded = encodedData;
        int index = start + 4;
        int current = 105 - charOffset;
        byte[] decoded = new byte[52 - lengthOffset];
        // Decode: each next character is the previous one plus the next delta minus one
        for (int i = 0; ; ) {
            decoded[i++] = (byte) current;
            index++;
            if (i == decoded.length) {
                return new String(decoded, 0).intern();
            }
            current = current + encoded[index] - 1;
        }
    }
}
