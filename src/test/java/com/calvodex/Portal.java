package com.calvodex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The portal for the tests: an HTTPS server on 127.0.0.1:443, where the tests' hosts file points
 * apps.portal-host.example, with the key that android-res.sh makes; it records what it is asked.
 */
public class Portal {
    /**
     * Copy-on-write because the server's thread adds entries while the test thread reads and
     * clears them.
     */
    public static final List<String> asked = new CopyOnWriteArrayList<>();
    private static volatile int status;
    private static volatile String body;
    private static HttpsServer server;

    /** Starts the portal if needed; it answers each request with this status and body. */
    public static synchronized void answer(int code, String text) throws Exception {
        // Status and body change on every call, even with the server already running, so each test
        // sets its own reply; they are volatile because the handler thread reads them.
        status = code;
        body = text;
        if (server != null) {
            return;
        }
        // Must match the password of the portal.p12 resource.
        char[] password = "portal".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Portal.class.getResourceAsStream("/portal.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same key store serves as trust store, so the portal's own certificate is trusted.
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // Process-wide: every later HttpsURLConnection in this JVM uses this context and trusts
        // the portal.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().toString());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // An empty body must be sent with -1; a length of 0 would mean a chunked body of
            // unknown length.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    /** Runs the main looper, where Volley delivers, until done or 10 s have passed. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms make 10 s; on timeout it returns silently and the caller's assertion
        // fails instead.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
