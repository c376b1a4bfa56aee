/*
 * Adapts the Apache HttpClient SSL socket factory so that the SSL sockets from its createSocket
 * methods are wrapped in ProtocolFilteringSslSocket. Socket creation is forwarded to a second,
 * separately built factory, and setHostnameVerifier keeps both factories' verifiers in step.
 */
package com.norsavia.internal2;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

@SuppressWarnings("deprecation")
public final class WrappingSslSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;

    public WrappingSslSocketFactory() throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
        super((KeyStore) null);
        this.delegate = new SSLSocketFactory((KeyStore) null);
    }

    /**
     * Non-SSL sockets and sockets that are already wrapped are returned as they are, so no socket
     * is wrapped twice.
     */
    private static Socket wrapSocket(final Socket socket) {
        Socket toReturn = socket;
        if ((socket instanceof SSLSocket) && !(socket instanceof ProtocolFilteringSslSocket)) {
            toReturn = new ProtocolFilteringSslSocket((SSLSocket) socket);
        }

        return toReturn;
    }

    @Override
    public void setHostnameVerifier(X509HostnameVerifier hostnameVerifier) {
        // The delegate creates the sockets, so it must receive the verifier too. Setting only the
        // superclass would leave the delegate on its own verifier.
        super.setHostnameVerifier(hostnameVerifier);
        delegate.setHostnameVerifier(hostnameVerifier);
    }

    @Override
    public Socket createSocket(final Socket socket, final String string, final int i, final boolean flag) throws IOException {
        return wrapSocket(delegate.createSocket(socket, string, i, flag));
    }

    @Override
    public Socket createSocket() throws IOException {
        // The socket comes back unconnected, and the wrapper's constructor applies protocol
        // filtering before any handshake.
        return wrapSocket(delegate.createSocket());
    }
}
