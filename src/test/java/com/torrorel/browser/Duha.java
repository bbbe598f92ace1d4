package com.torrorel.browser;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsServer;
import com.torrorel.host.Host;
import com.torrorel.host.WebServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.RuntimeEnvironment;

/** What the tests share: the app as the host starts it, loads run to their end, and the HTTPS stand-in. */
final class Duha {
    private Duha() {}

    static DuhaApplication app() {
        DuhaApplication app = (DuhaApplication) RuntimeEnvironment.getApplication();
        Host.bindRenderer(app);
        return app;
    }

    static BrowserController controller() {
        DuhaApplication app = app();
        return new BrowserController(new BrowserSession(), app.engine(), app.visits());
    }

    static BrowserSession.Tab open(BrowserController controller, String address) {
        controller.navigate(address);
        return settle(controller);
    }

    static BrowserSession.Tab settle(BrowserController controller) {
        BrowserSession.Tab tab = controller.session.current();
        assertTrue("still loading", Host.idleUntil(() -> !tab.loading, 30_000));
        return tab;
    }

    /** Puts a file on the HTTPS stand-in, started once a JVM on port 443, and returns its address. */
    static synchronized String serve(String name, String content) throws Exception {
        return serve(name, content.getBytes(StandardCharsets.UTF_8));
    }

    static synchronized String serve(String name, byte[] content) throws Exception {
        String root = System.getProperty("duha.test.site");
        if (root == null) {
            root = Files.createTempDirectory("duha-site").toString();
            HttpsServer server = WebServer.start(Path.of(root), 443, System.getProperty("javax.net.ssl.trustStore"),
                    System.getProperty("javax.net.ssl.trustStorePassword"));
            // A redirect, which the folder server has no file for.
            server.createContext("/moved", exchange -> {
                exchange.getResponseHeaders().set("Location", "/redirected/end.html");
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            });
            System.setProperty("duha.test.site", root);
        }
        Path file = Path.of(root, name);
        Files.createDirectories(file.getParent());
        Files.write(file, content);
        return "https://localhost/" + name;
    }
}
