/*
 * Checks NewsStore through the application: the bundled news.json catalog loaded at start, a
 * forced refresh that fetches news/catalog.json served by Duha.serve and then either replaces the
 * catalog or keeps it, the all-or-nothing rejection in NewsStore.parse, and the image loader
 * hiding a view whose photo bytes fail their hash. The helpers read assets and rebuild the bundled
 * catalog, so each case changes a single field of a known-good catalog.
 */
package com.torrorel.browser;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ImageView;

import com.torrorel.host.Host;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reviewed news catalog: bundled, refreshed from catalog.example, and its rules. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * Every helper and test reaches the store, the assets and the views' context through this one
     * application.
     */
    private final DuhaApplication app = Duha.app();

    /**
     * Reads the whole asset, and the try-with-resources closes the stream even when reading fails.
     */
    private byte[] asset(String name) throws Exception {
        try (InputStream input = app.getAssets().open(name)) {
            return input.readAllBytes();
        }
    }

    /**
     * Parses news.json again on each call, so each mutation starts from an unchanged copy.
     */
    private JSONObject bundled() throws Exception {
        return new JSONObject(new String(asset("news.json"), StandardCharsets.UTF_8));
    }

    /**
     * Passes on any Exception type, so the test fixes only that parse refuses the catalog, not how
     * it fails.
     */
    private static void rejected(JSONObject catalog) {
        assertThrows(Exception.class, () -> NewsStore.parse(catalog.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Serves the body, forces a refresh with true, then runs the main looper for up to 20 s until
     * checking clears, which fails the test if it never does.
     */
    private NewsStore refreshed(String catalog) throws Exception {
        Duha.serve("news/catalog.json", catalog);
        NewsStore store = app.news();
        store.refresh(true);
        assertTrue(Host.idleUntil(() -> !store.checking, 20_000));
        return store;
    }

    @Test
    public void bundledCatalogLoadsNewestFirst() {
        NewsStore store = app.news();
        // Five articles dated 2026-12-01, and the first id shows the newest-first order.
        assertEquals("2026-12-01", store.catalog.updatedAt);
        assertEquals(5, store.catalog.articles.size());
        assertEquals("gunes-dongusu", store.catalog.articles.get(0).id);
        assertEquals("Uygulamayla gelen incelenmiş seçki", store.message);
    }

    @Test
    public void refreshReplacesTheCatalogWithANewerReviewedOne() throws Exception {
        // The path is resolved against the working directory, the same site folder the test server
        // serves.
        NewsStore store = refreshed(Files.readString(Path.of("stubs/web/site/news/catalog.json")));
        assertEquals("İncelenmiş seçki güncellendi", store.message);
        assertEquals("2026-12-12", store.catalog.updatedAt);
        assertEquals("gece-gokyuzu", store.catalog.articles.get(0).id);
        // An automatic refresh within the hour of the last one does nothing.
        store.refresh(false);
        assertFalse(store.checking);
    }

    @Test
    public void failedRefreshKeepsTheCatalogAndSaysSo() throws Exception {
        // The body "bozuk" is not JSON, so parsing fails and the bundled catalog dated 2026-12-01
        // stays in place.
        NewsStore store = refreshed("bozuk");
        assertEquals("Yenilenemedi · Son incelenmiş seçki", store.message);
        assertEquals("2026-12-01", store.catalog.updatedAt);
    }

    @Test
    public void oneBadItemRejectsTheWholeCatalog() throws Exception {
        JSONObject catalog = bundled();
        // Each fault is made on a fresh bundled() copy, so one changed field alone must be enough
        // for rejection: a review status other than the bundled one, item 1's url, a future
        // updatedAt, and then a duplicate id.
        catalog.getJSONArray("items").getJSONObject(1).getJSONObject("review").put("status", "pending");
        rejected(catalog);
        catalog = bundled();
        catalog.getJSONArray("items").getJSONObject(1).put("url", "https://news.example/bilim");
        rejected(catalog);
        catalog = bundled();
        // Tomorrow is taken in UTC, so the date is in the future whatever the machine's zone.
        catalog.put("updatedAt", LocalDate.now(ZoneOffset.UTC).plusDays(1).toString());
        rejected(catalog);
        catalog = bundled();
        catalog.getJSONArray("items").getJSONObject(1).put("id", "gunes-dongusu");
        rejected(catalog);
        catalog = bundled();
        JSONArray items = catalog.getJSONArray("items");
        // Seven copies of item 0 with new ids make 5 + 7 = 12 items, and parse accepts them; the
        // ninth copy makes 13, which is rejected.
        for (int copy = 1; copy < 8; copy++) items.put(new JSONObject(items.getJSONObject(0).toString()).put("id", "kopya-" + copy));
        assertEquals(12, NewsStore.parse(catalog.toString().getBytes(StandardCharsets.UTF_8)).articles.size());
        items.put(new JSONObject(items.getJSONObject(0).toString()).put("id", "dokuzuncu"));
        rejected(catalog);
    }

    @Test
    public void photoWhoseBytesDoNotMatchItsHashIsNotShown() throws Exception {
        // Not among the assets, so it is fetched from images.example, where the bytes are another photo's.
        String hash = "0".repeat(64);
        // The first bundled article's photo bytes are served under a name whose hash they don't
        // have, so the download itself succeeds and only the hash check can refuse it.
        Duha.serve("news/images/" + hash + ".jpg", asset("news-images/" + app.news().catalog.articles.get(0).photo.file));
        NewsStore.Photo photo = new NewsStore.Photo(new JSONObject().put("sha256", hash).put("file", hash + ".jpg")
                .put("credit", "Deneme").put("alt", "Deneme"));
        ImageView view = new ImageView(app);
        app.news().images.load(photo, view);
        // The view must end GONE with no drawable, not show the wrong bytes.
        assertTrue(Host.idleUntil(() -> view.getVisibility() == View.GONE, 20_000));
        assertNull(view.getDrawable());
        // The same view, bound again to a photo that loads, shows it.
        app.news().images.load(app.news().catalog.articles.get(0).photo, view);
        // Reusing the same view checks that a successful load sets it back to VISIBLE from GONE.
        assertTrue(Host.idleUntil(() -> view.getDrawable() != null, 20_000));
        assertEquals(View.VISIBLE, view.getVisibility());
    }
}
