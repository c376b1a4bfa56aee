package com.norsavia.securestorage.fingerprint;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * The reason a fingerprint operation failed, carried by {@link FingerprintOperationException}.
 */
@PublicAPI
public enum FingerprintOperationError {
    Unexpected,
    NoEnrolledFingerprint,
    PermanentKeyInvalidated,
    PasswordFileError,
    EncryptDecryptError,
    OperationCancel,
    FingerprintInputError
}
