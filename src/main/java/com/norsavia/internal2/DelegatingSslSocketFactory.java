/*
 * Wraps the platform's default SSLSocketFactory so that every socket from its createSocket
 * overloads goes through wrapSocket, which places SSL sockets inside ProtocolFilteringSslSocket.
 * Cipher-suite queries are forwarded unchanged, so only the protocol selection differs from the
 * default factory.
 */
package com.norsavia.internal2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class DelegatingSslSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    public DelegatingSslSocketFactory() {
        this.delegate = (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    private static Socket wrapSocket(final Socket socket) {
        Socket toReturn = socket;
        // The wrapper-class test stops a socket from being wrapped twice when the delegate returns
        // one that is already filtered. Non-SSL sockets pass through unfiltered.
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
    public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose) throws IOException {
        // This layers TLS over an existing socket; autoClose is the setting for the underlying
        // socket.
        return wrapSocket(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(final String host, final int port) throws IOException, UnknownHostException {
        // Each overload forwards its arguments unchanged and wraps only the returned socket, after
        // the delegate has created it. The host and address forms return sockets that are already
        // connected.
        return wrapSocket(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(final String host, final int port, final InetAddress address, final int localPort) throws IOException {
        return wrapSocket(delegate.createSocket(host, port, address, localPort));
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port) throws IOException {
        return wrapSocket(delegate.createSocket(address, port));
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort) throws IOException {
        return wrapSocket(delegate.createSocket(address, port, localAddress, localPort));
    }
}
