package com.norsavia.securestorage.fingerprint;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * This exception is thrown when any fingerprint-related operation fails.
 */
@PublicAPI
public final class FingerprintOperationException extends Exception {
    /**
     * The error code is the only state this class adds. Every constructor assigns it without a
     * null check, so it is null only if a caller passes null.
     */
    private FingerprintOperationError mFingerprintOperationError;

    /**
     * Instantiates a new fingerprint operation exception.
     *
     * @param error the {@link FingerprintOperationError} representing failed operation
     */
    public FingerprintOperationException(FingerprintOperationError error) {
        // This constructor sets no message and no cause, so getMessage() returns null. Callers
        // should branch on the error code.
        mFingerprintOperationError = error;
    }

    /**
     * Instantiates a new fingerprint operation exception.
     *
     * @param s     the detail message
     * @param error the {@link FingerprintOperationError} representing failed operation
     */
    public FingerprintOperationException(String s, FingerprintOperationError error) {
        super(s);

        mFingerprintOperationError = error;
    }

    /**
     * Instantiates a new fingerprint operation exception.
     *
     * @param s     the detail message
     * @param cause the cause
     * @param error the {@link FingerprintOperationError} representing failed operation
     */
    public FingerprintOperationException(String s, Throwable cause, FingerprintOperationError error) {
        super(s, cause);

        mFingerprintOperationError = error;
    }

    /**
     * Instantiates a new fingerprint operation exception.
     *
     * @param cause the cause
     * @param error the {@link FingerprintOperationError} representing failed operation
     */
    public FingerprintOperationException(Throwable cause, FingerprintOperationError error) {
        super(cause);

        mFingerprintOperationError = error;
    }

    /**
     * Gets required {@link FingerprintOperationError} in order to handle related failures.
     *
     * @return the underlying {@link FingerprintOperationError}
     */
    public FingerprintOperationError getFingerprintOperationError() {
        // There is no setter, so this returns the value given at construction.
        return mFingerprintOperationError;
    }
}
