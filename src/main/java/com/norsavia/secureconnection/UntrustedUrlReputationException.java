package com.norsavia.secureconnection;

import com.dorrarex.components.utils.annotations.PublicAPI;

import java.io.IOException;

/**
 * A secure connection is refused: the URL reputation check found the URL untrusted.
 */
@PublicAPI
public class UntrustedUrlReputationException extends IOException {

    public UntrustedUrlReputationException(String message) {
        super(message);
    }
}
