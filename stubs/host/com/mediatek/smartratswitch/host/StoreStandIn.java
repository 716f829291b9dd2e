package com.mediatek.smartratswitch.host;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app store's web server, on this machine's HTTPS port. For
 * /store/apps/details?id=PKG it serves a page that holds the genre of PKG from the catalogue that
 * the run gives it, as a link to the genre's category; an unknown package gets a page without one.
 * Its certificate is the key store that the JVM's javax.net.ssl.trustStore names, and the JVM's
 * jdk.net.hosts.file points the store's host name here.
 */
public class StoreStandIn {
    private final Map<String, String> mCatalogue;
    private HttpsServer mServer;

    public StoreStandIn(Map<String, String> catalogue) {
        mCatalogue = catalogue;
    }

    public void start() throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        mServer.createContext("/store/apps/details", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String genre = query == null ? null : mCatalogue.get(query.replaceFirst("^id=", ""));
            String page = "<html><body><h1>App</h1>" + (genre == null ? "" :
                    "<a itemprop=\"genre\" href=\"/store/apps/category/" + genre
                            + "\"  class=\"hrTbp R8zArc\">" + genre + "</a>") + "</body></html>";
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }
}
