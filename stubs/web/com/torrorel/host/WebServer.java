// Stand-in for the outside HTTPS servers that Duha talks to (any https site, catalog.example,
// images.example), which can't be had here: it serves the files of one folder on 127.0.0.1 with
// the JDK's own HttpsServer, typed by file ending, and 404 for what is missing. Its certificate is
// made by keytool during the build (pom.xml) for localhost, catalog.example and images.example;
// the hosts file beside this one maps those names to 127.0.0.1.
package com.torrorel.host;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WebServer {
    private static final Map<String, String> TYPES = Map.of(
            "html", "text/html; charset=utf-8", "css", "text/css; charset=utf-8", "png", "image/png",
            "jpg", "image/jpeg", "gif", "image/gif", "json", "application/json", "txt", "text/plain; charset=utf-8");

    private WebServer() {}

    /** Serves root on 127.0.0.1:port with the key in keyStore, the trust store the app's JVM is given. */
    public static HttpsServer start(Path root, int port, String keyStore, String password) throws Exception {
        Path folder = root.toAbsolutePath().normalize();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Path.of(keyStore))) {
            keys.load(input, password.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        factory.init(keys, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(factory.getKeyManagers(), null, null);
        // SunJSSE's first engine reads the named EC groups through AlgorithmParameters. Inside
        // Robolectric, Conscrypt answers first there and refuses some of them, so that first
        // engine is made with the JDK's own providers alone.
        Provider first = Security.getProviders()[0];
        boolean foreign = !first.getName().equals("SUN");
        if (foreign) Security.removeProvider(first.getName());
        try {
            context.createSSLEngine();
        } finally {
            if (foreign) Security.insertProviderAt(first, 1);
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            try {
                Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                if (Files.isDirectory(file)) file = file.resolve("index.html");
                String name = file.getFileName() == null ? "" : file.getFileName().toString();
                String type = TYPES.get(name.substring(name.lastIndexOf('.') + 1));
                byte[] body = "Bulunamadı".getBytes(StandardCharsets.UTF_8);
                int status = 404;
                if (file.startsWith(folder) && Files.isRegularFile(file) && type != null) {
                    body = Files.readAllBytes(file);
                    status = 200;
                } else {
                    type = TYPES.get("txt");
                }
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream output = exchange.getResponseBody()) {
                    output.write(body);
                }
            } catch (IOException ignored) {
                // The client went away.
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }
}
