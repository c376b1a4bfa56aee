package com.norsavia.dnschecker;

import com.dorrarex.components.utils.annotations.PublicAPI;
import com.norsavia.dnschecker.impl.DnsCheckerImpl;
import com.norsavia.internal2.UrlUtils;
import com.norsavia.license.SdkLicenseViolationException;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.List;

/**
 * Класс для защиты от DNS spoofing
 */
@PublicAPI
public final class DnsChecker {

    private final DnsCheckerImpl impl;

    /**
     * Конструктор
     *
     * @throws SdkLicenseViolationException Нарушение условий лицензии.
     */
    public DnsChecker() throws SdkLicenseViolationException {
        impl = new DnsCheckerImpl();
    }

    /**
     * Проверить, является ли адрес DNS хоста доверенным.
     *
     * @param hostname      Имя проверяемого хоста. Связь имени хоста с набором ip-адресов
     *                      определяется по DNS. Все ip-адреса будут проверены.
     * @param trustedIpList Список Ip-адресов, которые считаются доверенными
     * @return true, если найден хотя бы один доверенный IP-адрес.
     * @throws MalformedURLException  Некорректный URL
     * @throws UnknownHostException   Имя хоста не удалось разрешить в ip-адреса. Возникает при
     *                                любой DNS ошибке или при отсутствии сети.
     */
    public boolean checkURL(String hostname, Collection<String> trustedIpList) throws MalformedURLException, UnknownHostException {
        // Only resolved addresses that also appear in trustedIpList count, so an empty
        // trustedIpList always gives false. When nothing matches, the implementation also reports
        // every resolved address to statistics.
        return impl.checkTrustedAddresses(hostname, trustedIpList).size() != 0;
    }

    /**
     * Проверить хост запроса по DNS. Эта функция на безе результата DNS разрешения проверяет IP-адреса
     * с помощью облачного сервиса.
     *
     * @param hostname Имя проверяемого хоста. Связь имени хоста с набором ip-адресов
     *                 определяется по DNS. Все ip-адреса будут проверены. Поле принимает в том числе и данные в формате URL,
     *                 но в случае с URL из него извлекается только хост.
     * @return Результат проверки IP-адресов, разрешённых из заданного хоста.
     * @throws MalformedURLException  Некорректный URL
     * @throws UnknownHostException   Имя хоста не удалось разрешить в IP-адреса. Возникает при
     *                                любой DNS ошибке или при отсутствии сети.
     */
    public DnsCheckResult checkURL(String hostname) throws MalformedURLException, UnknownHostException {
        // A bare host or a full URL is accepted. Only the host part is resolved and checked, while
        // the whole URL is passed on and used when reporting.
        URL url = UrlUtils.parseHttpUrl(hostname);
        // Resolution happens before the cloud check, so a DNS failure throws UnknownHostException.
        // A cloud I/O failure is not thrown; it comes back as the CloudUnreachable verdict.
        List<InetAddress> resolvedAddresses = DnsCheckerImpl.resolveAddresses(url.getHost());
        return impl.checkResolvedAddresses(url, resolvedAddresses);
    }
}
