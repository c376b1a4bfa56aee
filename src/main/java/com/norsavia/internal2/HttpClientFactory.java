/*
 * Holds the target host, port, database object and password for one request and turns them into an
 * Apache HttpClient and a per-request HttpContext. HttpRequestWorker builds one factory from the
 * parsed URL's host and port, calls createClient once, and then calls createContext for each
 * execute. The client itself is SslHttpClient, which receives the whole factory and so reads the
 * config, password and port from it.
 */
package com.norsavia.internal2;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpClientFactory {

    /**
     * Handed to SslHttpClient through the factory reference. It is not used by this class's own
     * methods.
     */
    BaseDatabase config;

    char[] password;

    /**
     * Used only to scope the credentials in createContext.
     */
    private String host;

    int port;

    public HttpClientFactory(String host, int port, BaseDatabase config, char[] password) {
        this.config = config;
        this.password = password;
        this.port = port;
        this.host = host;
    }

    /**
     * Each call returns a new client bound to this factory's current field values. Nothing is
     * cached here.
     */
    public HttpClient createClient() {
        HttpClient sslHtpClient = new SslHttpClient(this);
        return sslHtpClient;
    }

    /**
     * Builds a fresh context on every call. The credentials provider is stored in it under a key
     * decoded at run time, and it applies to this host on any port.
     */
    public HttpContext createContext() {
        CredentialsProvider localCredentialsProvider = new BasicCredentialsProvider();
        AuthScope authScope = new AuthScope(host, AuthScope.ANY_PORT);
        // The user name and password are both empty strings, so that is the pair offered for any
        // authentication challenge from this host.
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials("", "");
        localCredentialsProvider.setCredentials(authScope, credentials);
        HttpContext localContext = new BasicHttpContext();
        localContext.setAttribute(decodeString(encodedData[10], encodedData[10], encodedData[10]).intern(), localCredentialsProvider);
        return localContext;
    }

    private static final byte[] encodedData = {0x2c, 0x2f, (byte) 0x82, (byte) 0xa6, (byte) 0xf3, (byte) 0xff, 0x3, 0x41, (byte) 0xcc, (byte) 0xeb, 0x0, 0xb, 0x39, (byte) 0xca, (byte) 0xf0, 0xc, 0x0, (byte) 0xfe, (byte) 0xf6, (byte) 0xf9, 0xa, 0x7, (byte) 0xf4, (byte) 0xf8, 0x45, (byte) 0xbc, (byte) 0xfd, 0x2, (byte) 0xf8, 0xc, 0x4, (byte) 0xfe, (byte) 0xf2};

    private static int seed = 0x78;

    // Rebuilds a string from the delta-encoded table.
    private static String decodeString(int positionSeed, int lengthSeed, int valueSeed) {
        int position = 2 * positionSeed;
        position += 4;
        int value = 2 * valueSeed;
        value += 104;
        int size = 3 * lengthSeed;
        size += 30;
        byte[] table = encodedData;
        int index = 0;
        byte[] out = new byte[size];
        size--;
        int previous = 0;
        int delta = 0;
        int emit;
        if (table == null) {
            previous = value;
            delta = position;
            emit = 0;
        } else {
            emit = 1;
        }
        while (true) {
            if (emit != 0) {
                out[index] = (byte) value;
                if (index == size) {
                    return new String(out, 0);
                }
                previous = value;
                delta = table[position];
                index++;
                emit = 0;
                continue;
            }
            position++;
            value = previous + -delta - 1;
            emit = 1;
        }
    }

}
