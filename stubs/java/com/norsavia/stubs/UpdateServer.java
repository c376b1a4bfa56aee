package com.norsavia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

/**
 * Stand-in for the maker's update server (not part of the SDK's own code): a loopback HTTP server
 * on a free port that serves the files of one folder. A request for a folder gets the index file
 * in it, so the server's root URL is an update URL; a missing file gets 404. The server signs each
 * index it sends with its own RSA key (made at start, SHA256withRSA): the Base64 of the signature
 * on the first line, then the index. Its public key goes to a device's key file through
 * {@link #writeKeyFile(File)}.
 */
public final class UpdateServer implements Closeable {
    /** The name of a folder's index file. */
    public static final String INDEX = "index.json";

    private final File root;
    private final HttpServer server;
    private final KeyPair keys;

    public UpdateServer(File root) throws IOException {
        this.root = root;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** The root URL, http://loopback:port, to hand to the updater. */
    public String getUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        if (file.isDirectory()) {
            file = new File(file, INDEX);
        }
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body = Files.readAllBytes(file.toPath());
            if (file.getName().equals(INDEX)) {
                body = (sign(body) + "\n" + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private String sign(byte[] index) throws IOException {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keys.getPrivate());
            signature.update(index);
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Writes the key file that a device checks this server's indexes with (key number 1). */
    public void writeKeyFile(File file) throws IOException {
        Files.write(file.toPath(), ("1 " + Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()) + "\n")
                .getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
