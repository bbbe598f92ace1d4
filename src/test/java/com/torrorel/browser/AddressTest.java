/*
 * Checks address handling on a bare controller with a fresh session and no activity. It covers
 * what navigate turns typed text into, which addresses settle with an error title and message, and
 * that built-in pages are read unchanged from assets.
 */
package com.torrorel.browser;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the address bar turns typed text into, and the addresses settled without the engine. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {
    private final DuhaApplication app = Duha.app();
    private final BrowserController controller = new BrowserController(new BrowserSession(), app.engine(), app.visits());

    /**
     * The address is read right after navigate, without waiting for the load, so it is already set
     * when the call returns.
     */
    private String typed(String text) {
        controller.navigate(text);
        return controller.session.current().address();
    }

    @Test
    public void typedTextBecomesAnAddress() {
        // Surrounding spaces are trimmed before the words become a search query.
        assertEquals("duha://search?q=g%C3%BCne%C5%9F%20d%C3%B6ng%C3%BCs%C3%BC", typed("  güneş döngüsü "));
        assertEquals("https://localhost/index.html", typed("localhost/index.html"));
        assertEquals("duha://engine", typed("duha://engine"));
        // Empty input opens the home page.
        assertEquals("duha://home", typed(""));
        BrowserSession.Tab tab = controller.session.current();
        int history = tab.history.size();
        // An over-long address sets the error but leaves both the address and the history length
        // unchanged.
        controller.navigate("https://localhost/" + "a".repeat(8192));
        assertEquals("Adres çok uzun.", tab.error);
        assertEquals("duha://home", tab.address());
        assertEquals(history, tab.history.size());
    }

    @Test
    public void unsupportedAddressesAreSettledWithAnError() {
        // The address is passed as the assertion message, so a failure names the one that broke.
        for (String address : new String[] {"ftp://x", "duha://nope", "http://localhost/"}) {
            BrowserSession.Tab tab = Duha.open(controller, address);
            assertEquals(address, "Henüz desteklenmiyor", tab.title);
            assertTrue(tab.error.startsWith("Bu adres türü desteklenmiyor."));
        }
        BrowserSession.Tab tab = Duha.open(controller, "duha://settings");
        assertEquals("Ayarlar", tab.title);
        assertNull(tab.error);
        assertEquals("Yerel arama", Duha.open(controller, "duha://search?q=x").title);
        assertEquals("Yeni sekme", Duha.open(controller, "duha://home").title);
    }

    @Test
    public void builtInPagesAreReadFromAssets() throws Exception {
        SourceRepository sources = new SourceRepository(app);
        byte[] page;
        try (InputStream input = app.getAssets().open("pages/welcome.html")) {
            page = input.readAllBytes();
        }
        // The welcome page's bytes match the asset file exactly.
        assertArrayEquals(page, sources.readDocument("duha://welcome", false).bytes);
        // A duha host with no asset fails with an IOException carrying a readable message.
        IOException failure = assertThrows(IOException.class, () -> sources.readDocument("duha://other", false));
        assertEquals("Bu adres türü henüz desteklenmiyor.", failure.getMessage());
    }
}
