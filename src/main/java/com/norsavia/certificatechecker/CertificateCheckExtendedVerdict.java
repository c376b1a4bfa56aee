package com.norsavia.certificatechecker;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Расширенный вердикт проверки сертификата
 */
@PublicAPI
public enum CertificateCheckExtendedVerdict {
    None
}
