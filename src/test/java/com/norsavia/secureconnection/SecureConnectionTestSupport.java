package com.norsavia.secureconnection;

import android.content.Context;

import com.dorrarex.components.financialcategorizer.FinancialCategorizer;
import com.dorrarex.components.urlchecker.UrlChecker;
import com.evvania.ksn.locator.ServiceLocator;
import com.norsavia.certificatechecker.CertificateCheckService;
import com.norsavia.dnschecker.impl.DnsCheckerImpl;
import com.norsavia.internal2.MappedHostnameVerifier;
import com.norsavia.internal2.SecureConnectionChecker;
import com.norsavia.internal2.StatisticsSender;
import com.norsavia.internal2.WrappingSslSocketFactory;
import com.norsavia.urlchecker.UrlCheckService;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

/**
 * The secure connection classes as their licensed constructors make them, just behind the key
 * licence check, and a loopback HTTPS server. The test CA (trust.p12) is the test JVM's trust store
 * (pom.xml); server.p12 holds a certificate for localhost, marked.p12 one whose name carries the
 * certificate stand-in's untrusted mark (stubs/native/secure.c), foreign.p12 a self-signed one.
 */
public final class SecureConnectionTestSupport {
    private SecureConnectionTestSupport() {
    }

    /** A loopback HTTPS server with the key of the given keystore; answers "body of PATH". */
    public static HttpsServer startServer(String keystore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = SecureConnectionTestSupport.class.getResourceAsStream(keystore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            byte[] body = ("body of " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static String url(HttpsServer server, String path) {
        return "https://localhost:" + server.getAddress().getPort() + path;
    }

    /** DnsCheckerImpl behind its licence check, with the given service locator handle. */
    public static DnsCheckerImpl dnsChecker(int locatorHandle) throws Exception {
        DnsCheckerImpl checker = allocate(DnsCheckerImpl.class);
        Method init = DnsCheckerImpl.class.getDeclaredMethod("init", int.class);
        init.setAccessible(true);
        set(checker, "nativeHandle", init.invoke(checker, locatorHandle));
        return checker;
    }

    /** CertificateCheckService behind its licence check (no statistics plugin: no reporter). */
    public static CertificateCheckService certificateService() throws Exception {
        return allocate(CertificateCheckService.class);
    }

    /** SecureConnectionChecker as its constructor makes it after the checks of its services. */
    public static SecureConnectionChecker checker(Context context) throws Exception {
        UrlCheckService urls = allocate(UrlCheckService.class);
        set(urls, "mFinancialCategorizer", FinancialCategorizer.getInstance());
        set(urls, "mUrlChecker", new UrlChecker(StatisticsSender.getInstance(context),
                ServiceLocator.getInstance().getHandle()));
        SecureConnectionChecker checker = allocate(SecureConnectionChecker.class);
        set(checker, "urlCheckService", urls);
        set(checker, "certificateCheckService", certificateService());
        set(checker, "dnsChecker", dnsChecker(ServiceLocator.getInstance().getHandle()));
        set(checker, "allowedHosts", new HashSet<String>(0));
        return checker;
    }

    /** SecureURL for spec, as its constructor makes it after the checker's licence checks. */
    public static SecureURL secureUrl(Context context, String spec) throws Exception {
        SecureURL url = allocate(SecureURL.class);
        set(url, "mUrl", new URL(spec));
        set(url, "ipResolver", checker(context));
        set(url, "mConnectionMode", ConnectionMode.FirstIpOnly);
        set(url, "mUseSSLProtocols", true);
        return url;
    }

    /**
     * SecureHttpClient as newInstance(wrapped) makes it after the checker's licence checks;
     * wrapped: through the protocol-filtering socket factory.
     */
    public static SecureHttpClient httpClient(Context context, boolean wrapped) throws Exception {
        SecureHttpClient client = allocate(SecureHttpClient.class);
        set(client, "hostNames", new HashMap<String, String>());
        set(client, "ipResolver", checker(context));
        set(client, "connectionMode", ConnectionMode.FirstIpOnly);
        DefaultHttpClient defaults = new DefaultHttpClient();
        SSLSocketFactory sslFactory = wrapped ? new WrappingSslSocketFactory() : new SSLSocketFactory((KeyStore) null);
        sslFactory.setHostnameVerifier(new MappedHostnameVerifier(client));
        SchemeRegistry schemes = new SchemeRegistry();
        schemes.register(new Scheme("https", sslFactory, 443));
        schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        HttpClientParams.setRedirecting(defaults.getParams(), false);
        set(client, "httpClient", new DefaultHttpClient(
                new SingleClientConnManager(defaults.getParams(), schemes), defaults.getParams()));
        return client;
    }

    public static <T> T allocate(Class<T> type) throws Exception {
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        return type.cast(((sun.misc.Unsafe) unsafeField.get(null)).allocateInstance(type));
    }

    public static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
