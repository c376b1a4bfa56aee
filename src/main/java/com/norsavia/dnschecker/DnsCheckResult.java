package com.norsavia.dnschecker;

import com.dorrarex.components.utils.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Результат проверки DNS.
 *
 * @see DnsChecker#checkURL(String)
 */
@PublicAPI
public final class DnsCheckResult {
    private final DnsCheckVerdict    verdict;
    /**
     * The constructor copies the caller's list and the getter returns a fresh list on each call,
     * so neither side can change the stored addresses. A null list throws in addAll.
     */
    private final List<String> trustedIps = new ArrayList<>();

    public DnsCheckResult(DnsCheckVerdict verdict, List<String> trustedIps) {
        this.verdict = verdict;
        this.trustedIps.addAll(trustedIps);
    }

    /**
     * Получить вердикт по проверенным IP-адресам.
     *
     * @return Вердикт проверки.
     */
    public DnsCheckVerdict getVerdict() {
        return verdict;
    }

    /**
     * Получить IP-адреса, признанные доверенными.
     *
     * @return Список строкой записи в десятичной нотации IPv4 или IPV6 адреса.
     */
    public List<String> getTrustedIpList() {
        List<String> result = new ArrayList<>();
        result.addAll(trustedIps);
        return result;
    }
}
