package com.norsavia.certificatechecker;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Вердикт проверки сертификата
 */
@PublicAPI
public enum CertificateCheckVerdict {
    Unknown,
    Untrusted,
    Trusted
}
