package com.norsavia.internal2;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertValidityTrustManager implements X509TrustManager {

    private final X509TrustManager defaultTrustManager;

    private CertValidityTrustManager() {
        defaultTrustManager = findDefaultTrustManager();
    }

    /**
     * Returns the first X509TrustManager the factory yields. Security exceptions and an empty
     * result both become IllegalStateException, so a constructed instance always has a delegate.
     */
    private static X509TrustManager findDefaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return defaultTrustManager.getAcceptedIssuers();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        defaultTrustManager.checkClientTrusted(certs, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        // Throws CertificateException whenever the default manager rejects the chain, so callers
        // get the same verdicts as with the platform default.
        defaultTrustManager.checkServerTrusted(certs, authType);
    }

    /**
     * The token is not read; it only has to be supplied to create an instance.
     */
    public CertValidityTrustManager(TrustManagerToken token) {
        this();
    }

}
