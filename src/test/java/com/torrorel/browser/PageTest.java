package com.torrorel.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Pages through the engine: controller, EngineRepository, RendererService, libduha, PageScene. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    private final DuhaApplication app = Duha.app();
    /**
     * A new session per test instance keeps tabs apart between tests, while the engine and visits
     * are the application's.
     */
    private final BrowserController controller = new BrowserController(new BrowserSession(), app.engine(), app.visits());

    /**
     * Joins every command's text with a space; a command without text appends "null", which the
     * contains checks tolerate.
     */
    private static String text(PageScene scene) {
        StringBuilder text = new StringBuilder();
        for (PageScene.Command command : scene.commands) text.append(command.text).append(' ');
        return text.toString();
    }

    /**
     * Keeps hrefs in draw order and as written in the page, so relative links stay relative.
     */
    private static List<String> links(PageScene scene) {
        List<String> links = new ArrayList<>();
        for (PageScene.Command command : scene.commands) if (command.href != null) links.add(command.href);
        return links;
    }

    @Test
    public void builtInPageIsRenderedWithItsLinksAndRecorded() {
        BrowserSession.Tab tab = Duha.open(controller, "duha://welcome");
        assertNull(tab.error);
        assertEquals("Duha'ya hoş geldin", tab.title);
        assertTrue(text(tab.scene).contains("Duha, sade ve hafif bir web"));
        // Only three commands carry links, and the fragment link keeps its leading '#'.
        assertEquals(List.of("engine.html", "principles.html", "#ipuclari"), links(tab.scene));
        // Opening the page also records it as a visit, and it heads the suggestions.
        assertEquals("duha://welcome", app.visits().suggestions(false).get(0).address);
    }

    @Test
    public void anchorScrollsTheTabToItsElement() throws Exception {
        BrowserSession.Tab tab = Duha.open(controller, "duha://welcome#ipuclari");
        // The fragment scrolls the tab to the y offset the scene records for that anchor, while an
        // unknown fragment leaves the scroll at 0.
        assertTrue(tab.scrollY > 100);
        assertEquals(tab.scene.anchors.getDouble("ipuclari"), tab.scrollY, 0.01);
        assertEquals(0, Duha.open(controller, "duha://welcome#nowhere").scrollY, 0.01);
    }

    @Test
    public void serviceRefusesViewportsOutOfRangeAndOversizedDocuments() throws Exception {
        // Binds the service's own binder and wraps it as the AIDL client, so the same limits apply
        // as across processes.
        IRenderer renderer = IRenderer.Stub.asInterface(Robolectric.setupService(RendererService.class).onBind(null));
        byte[] html = "<p>x</p>".getBytes(StandardCharsets.UTF_8);
        // Widths 159 and 8193, just outside the accepted range, get null rather than an exception.
        assertNull(renderer.render(html, 159));
        assertNull(renderer.render(html, 8193));
        // 590,861 zero bytes are refused even at an accepted width of 360.
        assertNull(renderer.render(new byte[590_861], 360));
        // A width of 0 is accepted and returns the manifest descriptor, which the test closes
        // itself.
        ParcelFileDescriptor manifest = renderer.render(html, 0);
        assertNotNull(manifest);
        manifest.close();
    }

    @Test
    public void engineErrorAnswerBecomesTheTabsError() {
        // A local document that starts like a resource pack but is cut short.
        Uri uri = Uri.parse("content://documents/broken.html");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream("DUHA-R1\0\0\0".getBytes(StandardCharsets.UTF_8)));
        BrowserSession.Tab tab = Duha.open(controller, uri.toString());
        assertNull(tab.scene);
        assertEquals("Belge açılamadı", tab.title);
        assertEquals("Motor kaynak paketini okuyamadı.", tab.error);
    }

    @Test
    public void unknownCommandKindRejectsTheScene() {
        // The first command is valid, yet the single circle command rejects the whole scene.
        byte[] scene = ("{\"version\":2,\"title\":\"t\",\"width\":360,\"height\":40,\"anchors\":{},\"warnings\":[],"
                + "\"commands\":[{\"kind\":\"text\",\"x\":0,\"y\":0,\"width\":9,\"height\":9,\"text\":\"a\"},"
                + "{\"kind\":\"circle\",\"x\":0,\"y\":0,\"width\":9,\"height\":9}]}").getBytes(StandardCharsets.UTF_8);
        Exception failure = assertThrows(IllegalArgumentException.class, () -> new PageScene(scene));
        assertEquals("Bilinmeyen çizim komutu.", failure.getMessage());
    }

    @Test
    public void httpsPageFollowsRedirectsAndPlainTextIsWrapped() throws Exception {
        Duha.serve("redirected/end.html", "<html><head><title>Son durak</title></head><body><p>Vardın.</p></body></html>");
        // The tab's address becomes the redirect's end, not the address that was asked for.
        BrowserSession.Tab tab = Duha.open(controller, "https://localhost/moved");
        assertNull(tab.error);
        assertEquals("Son durak", tab.title);
        assertEquals("https://localhost/redirected/end.html", tab.address());
        // serve returns the address of the file it serves, which is opened directly.
        tab = Duha.open(controller, Duha.serve("notes.txt", "a < b & c"));
        assertEquals("Metin belgesi", tab.title);
        // The characters come through as text, not as markup, so the plain file is wrapped rather
        // than parsed as HTML.
        assertTrue(text(tab.scene).contains("a < b & c"));
    }

    @Test
    public void otherTypesAndHttpErrorsBecomeTheTabsError() throws Exception {
        // A JSON response is refused with the error that downloads are not supported.
        BrowserSession.Tab tab = Duha.open(controller, Duha.serve("data.json", "{}"));
        assertEquals("Bu bağlantı bir web belgesi değil. Dosya indirme desteği hazırlanıyor.", tab.error);
        // A missing file gets the server's 404, which is reported as the tab's error together with
        // the failure title.
        tab = Duha.open(controller, "https://localhost/missing.html");
        assertEquals("Sunucu HTTP 404 yanıtı verdi.", tab.error);
        assertEquals("Belge açılamadı", tab.title);
    }

    @Test
    public void scenesComeFromTheCacheUntilAReload() throws Exception {
        String page = Duha.serve("cached.html", "<title>Bir</title>");
        // The first open renders, and the same address in a new tab is taken from the cache.
        assertFalse(Duha.open(controller, page).cacheHit);
        controller.newTab();
        assertTrue(Duha.open(controller, page).cacheHit);
        Duha.serve("cached.html", "<title>İki</title>");
        // Only a reload with true fetches again and sees the changed body; settle waits for that
        // load to finish.
        controller.reload(true);
        BrowserSession.Tab tab = Duha.settle(controller);
        assertFalse(tab.cacheHit);
        assertEquals("İki", tab.title);
    }

    @Test
    public void stylesheetAndImageArePackedAndAMissingImageIsAWarning() throws Exception {
        // A 40 by 20 green PNG, so its width of 40 can be checked after packing.
        Bitmap square = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        square.compress(Bitmap.CompressFormat.PNG, 100, png);
        Duha.serve("res/square.png", png.toByteArray());
        Duha.serve("res/style.css", "p { color: green }");
        BrowserSession.Tab tab = Duha.open(controller, Duha.serve("res/page.html",
                "<title>Kaynaklı</title><link rel=\"stylesheet\" href=\"style.css\"><img src=\"square.png\"><img src=\"gone.png\">"));
        assertNull(tab.error);
        // Scene images are keyed by id, and id 1 is the served square at its real width.
        assertEquals(40, tab.scene.images.get(1).getWidth());
        // The first draw command is the image, referring to id 1 and drawn 40 wide.
        PageScene.Command image = tab.scene.commands.get(0);
        assertEquals("image", image.kind);
        assertEquals(1, image.imageId);
        assertEquals(40, image.rect.width(), 0.01);
        List<String> warnings = new ArrayList<>();
        for (int i = 0; i < tab.scene.warnings.length(); i++) warnings.add(tab.scene.warnings.getString(i));
        // The missing image leaves a warning, and the stylesheet loads without one.
        assertTrue(warnings.contains("Alt kaynak gone.png: Alt kaynak HTTP/MIME yanıtı uygun değil."));
        assertFalse(warnings.toString().contains("style.css"));
    }
}
