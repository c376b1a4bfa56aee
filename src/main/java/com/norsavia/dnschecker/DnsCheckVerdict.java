package com.norsavia.dnschecker;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Вердикт проверки DNS: доверены ли IP-адреса, в которые разрешилось имя хоста.
 */
@PublicAPI
public enum DnsCheckVerdict {
    Unknown,
    Untrusted,
    Trusted,
    Partial,
    CloudUnreachable
}
