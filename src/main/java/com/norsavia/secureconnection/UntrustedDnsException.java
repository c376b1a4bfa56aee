package com.norsavia.secureconnection;

import com.dorrarex.components.utils.annotations.PublicAPI;

import java.io.IOException;

/**
 * A secure connection is refused: the DNS check found no trusted address for the host.
 */
@PublicAPI
public class UntrustedDnsException extends IOException {

    public UntrustedDnsException(String message) {
        super(message);
    }
}
