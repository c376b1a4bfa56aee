/*
 * Redirects certificate name checks for one configured host to a second host name, so the peer
 * certificate is matched against the alternate name whenever the connection targets the expected
 * host.
 */
package com.norsavia.internal2;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;

/**
 * Hostname verifier that checks the alternate host instead
 * when the expected host is being verified.
 */
public class AliasHostnameVerifier extends AbstractVerifier {

    private final String mExpectedHost;
    private final String mAlternateHost;

    public AliasHostnameVerifier(String expectedHost, String alternateHost) {
        mExpectedHost = expectedHost;
        mAlternateHost = alternateHost;
    }

    @Override
    public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
        // The comparison is exact and case-sensitive. A null expected host never matches. Passing
        // false selects the library's non-strict wildcard matching in both branches.
        if (host.equals(mExpectedHost)) {
            super.verify(mAlternateHost, cns, subjectAlts, false);
        }
        else {
            super.verify(host, cns, subjectAlts, false);
        }
    }
}
