package com.norsavia.antivirus;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * A quarantine operation failed; the reason tells why.
 */
@PublicAPI
public class QuarantineException extends Exception {
    private final QuarantineExceptionReason reason;

    public QuarantineException(String message) {
        this(message, QuarantineExceptionReason.Unknown);
    }

    public QuarantineException(String message, QuarantineExceptionReason reason) {
        super(message);
        this.reason = reason;
    }

    public QuarantineExceptionReason getReason() {
        return reason;
    }
}
