package com.norsavia.securestorage.file;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Thrown when an encrypted file cannot be opened or used with the given secret.
 */
@PublicAPI
public class CryptoFileException extends java.io.IOException {

    public CryptoFileException(String message) {
        super(message);
    }

    public CryptoFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
