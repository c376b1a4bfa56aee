/*
 * Sets up an Apache HttpClient whose connection manager sends plain HTTP on port 80 and TLS on the
 * port taken from HttpClientFactory. The TLS socket factory uses a key store loaded from the
 * configured certificate stream and password, and it checks host names strictly. If building that
 * factory fails, the client falls back to DefaultHttpClient's own connection manager.
 */
package com.norsavia.internal2;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

public class SslHttpClient extends DefaultHttpClient {

    /**
     * Supplies the TLS port and key store password, and through its own config field the
     * certificate stream.
     */
    final HttpClientFactory config;

    public SslHttpClient( HttpClientFactory config ) {
        this.config = config;
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        PlainSocketFactory plainSocket = PlainSocketFactory.getSocketFactory();
        SchemeRegistry registry = new SchemeRegistry();
        byte b = encodedBytes[12];
        // Scheme names and the key store type are produced by decodeString from entries of
        // encodedBytes rather than written as literals.
        registry.register( new Scheme( decodeString( -b, -b, -b + 1 ).intern(), plainSocket, 80 ) );
        SSLSocketFactory sslSocket = createSslSocketFactory();
        // On a null factory the registry built above is discarded and the default manager is used,
        // so the configured port and certificate are not used.
        if ( sslSocket == null ) {
            return super.createClientConnectionManager();
        } else {
            byte b2 = encodedBytes[12];
            registry.register( new Scheme( decodeString( -b2, -b2 - 1, encodedBytes[3] ).intern(), sslSocket,
                    config.port ) );
            // SingleClientConnManager manages a single connection, which all requests of this
            // client share.
            return new SingleClientConnManager( getParams(), registry );
        }
    }

    private SSLSocketFactory createSslSocketFactory() {
        try {
            int base = encodedBytes[12] + 1;
            KeyStore keyStore = KeyStore.getInstance( decodeString( base, base + 2, base + 2 - 2 ).intern() );
            InputStream is = config.config.openCertificate();
            try {
                keyStore.load( is, config.password );
            } finally {
                // Closing in finally releases the stream whether loading succeeds or throws.
                is.close();
            }
            SSLSocketFactory socketFactory = new SSLSocketFactory( keyStore );
            final X509HostnameVerifier defaultHostnameVerifier = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;
            socketFactory.setHostnameVerifier(defaultHostnameVerifier);
            return socketFactory;
        } catch ( Exception e ) {
            e.printStackTrace();

            return null;
        }
    }

    private final static byte encodedBytes[] = { 34, -58, -38, 5, 5, 4, 8, -4, -8, 8, -4, -8, -1 };
    private static int seed = 220;

    /**
     * Builds a string byte by byte: the first byte comes from seed, and each later byte is the
     * previous one plus a step from encodedBytes plus 4. The output length is 5 - q.
     */
    private static String decodeString ( int seed, int q, int p ) {
        int o = 0;
        byte buf[] = encodedBytes;
        int end = 5 - q;
        seed = 38 * seed;
        p += 4;
        int ch = seed + 66;
        byte str[] = new byte[end];
        --end;
        int prevChar = 0;
        boolean cyclic = false;
        if ( buf == null ) {
            prevChar = ch;
            q = end;
        } else {
            cyclic = true;
        }
        while ( true ) {
            if ( cyclic ) {
                str[o] = (byte) ch;
                if ( o == end ) {
                    return new String( str, 0 );
                }
                prevChar = ch;
                o++;
                q = buf[p];
                cyclic = false;
            } else {
                ch = prevChar + q + 4;
                p++;
                cyclic = true;
            }
        }
    }
}
