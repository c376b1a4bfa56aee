package com.norsavia.secureconnection;

import com.dorrarex.components.utils.annotations.PublicAPI;

import java.io.IOException;

/**
 * A secure connection is refused: the server's certificate is untrusted or could not be checked.
 */
@PublicAPI
public class UntrustedCertificateException extends IOException {

    public UntrustedCertificateException(String message) {
        super(message);
    }

    public UntrustedCertificateException(Throwable cause) {
        super(cause);
    }
}
