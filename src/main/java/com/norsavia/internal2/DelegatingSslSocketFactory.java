package com.norsavia.internal2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Every socket from the overridden createSocket methods passes through wrapSocket. Cipher suites
 * are reported by the delegate unchanged.
 */
public class DelegatingSslSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    public DelegatingSslSocketFactory() {
        // The platform default is taken once, at construction. Later changes to the default do not
        // affect this instance.
        this.delegate = (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    private static Socket wrapSocket(final Socket socket) {
        Socket toReturn = socket;
        // Only SSL sockets are wrapped, and never twice. Other sockets are returned as they are.
        if ((socket instanceof SSLSocket) && !(socket instanceof ProtocolFilteringSslSocket)) {
            toReturn = new ProtocolFilteringSslSocket((SSLSocket) socket);
        }

        return toReturn;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(final Socket socket, final String string, final int i, final boolean flag) throws IOException {
        // This layers TLS over an existing socket. string is the host, i the port and flag the
        // autoClose setting for the underlying socket.
        return wrapSocket(delegate.createSocket(socket, string, i, flag));
    }

    @Override
    public Socket createSocket(final String string, final int i) throws IOException, UnknownHostException {
        return wrapSocket(delegate.createSocket(string, i));
    }

    @Override
    public Socket createSocket(final String string, final int i, final InetAddress address, final int j) throws IOException {
        return wrapSocket(delegate.createSocket(string, i, address, j));
    }

    @Override
    public Socket createSocket(final InetAddress address, final int i) throws IOException {
        return wrapSocket(delegate.createSocket(address, i));
    }

    @Override
    public Socket createSocket(final InetAddress address, final int i, final InetAddress address1, final int j) throws IOException {
        return wrapSocket(delegate.createSocket(address, i, address1, j));
    }
}
