package com.norsavia.internal2;

import com.norsavia.secureconnection.SecureHttpClient;

import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;

/**
 * Hostname verifier of SecureHttpClient: the client connects to addresses, so the address being
 * verified is mapped back to the host name that the client resolved it for, and that name is
 * checked against the certificate.
 */
public class MappedHostnameVerifier extends AbstractVerifier {

    private final SecureHttpClient mClient;

    public MappedHostnameVerifier(SecureHttpClient client) {
        mClient = client;
    }

    @Override
    public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
        // An address the client did not resolve is checked as it is.
        final Map<?, ?> hostNames = SecureHttpClient.getHostNames(mClient);
        final Object mappedHost = hostNames.get(host);
        super.verify(mappedHost != null ? (String) mappedHost : host, cns, subjectAlts, false);
    }
}
