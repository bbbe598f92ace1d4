/*
 * Holds the news catalog for the panel: it parses a bundled asset at construction and can swap in
 * a copy fetched over HTTPS on one background thread. Bundled and fetched data both pass through
 * parse, which rejects the whole document if any item fails its review, date, text, link or photo
 * rules, so a partly valid catalog never replaces the current one. Fetch results are applied on
 * the main thread through a Handler post, after which every registered observer runs. refresh
 * limits automatic fetches to one per hour and ignores calls while a fetch is running.
 */
package com.torrorel.browser;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class NewsStore {
    static final String ENDPOINT = "https://catalog.example/news/catalog.json";
    /**
     * 262144 bytes; applied to the bundled asset, the declared Content-Length and the streamed
     * response body.
     */
    static final int LIMIT = 256 * 1024;
    /**
     * Serves both as the allowed article categories and as the chip order in the panel.
     */
    static final String[] CATEGORIES = {"Bilim", "Teknoloji", "Doğa", "Kültür", "Eğitim", "Dünya"};

    /**
     * One thread, so fetches run strictly one after another.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<Runnable> listeners = new HashSet<>();
    final NewsImages images;
    Catalog catalog;
    String message = "Uygulamayla gelen incelenmiş seçki";
    boolean checking;
    /**
     * Starts at zero, so the first unforced refresh always passes the hourly check.
     */
    private long lastAttempt;

    static final class Catalog {
        final String updatedAt;
        final List<Article> articles;
        Catalog(String updatedAt, List<Article> articles) {
            this.updatedAt = updatedAt;
            // The list built in parse is not kept elsewhere, so the unmodifiable wrapper leaves no
            // writer to the articles.
            this.articles = Collections.unmodifiableList(articles);
        }
    }

    static final class Article {
        final String id, title, summary, category, region, regionName, source, publishedAt, url;
        final Photo photo;
        /**
         * Any missing field makes getString throw and, through parse, fails the whole catalog; ids
         * must be 1 to 64 lowercase letters, digits or dashes, regions two capital letters,
         * categories one of CATEGORIES.
         */
        Article(JSONObject item) throws Exception {
            id = item.getString("id");
            title = text(item, "title", 180);
            summary = text(item, "summary", 700);
            category = item.getString("category");
            region = item.getString("region");
            regionName = text(item, "regionName", 60);
            source = text(item, "source", 80);
            publishedAt = item.getString("publishedAt");
            url = item.getString("url");
            if (!id.matches("[a-z0-9-]{1,64}") || !region.matches("[A-Z]{2}")
                    || !Arrays.asList(CATEGORIES).contains(category)) throw new Exception("Invalid article");
            URL parsed = new URL(url);
            Map<String, String> trusted = new HashMap<>();
            trusted.put("tubitak.gov.tr", "TÜBİTAK"); trusted.put("www.unesco.org", "UNESCO");
            trusted.put("research-and-innovation.ec.europa.eu", "Avrupa Komisyonu");
            trusted.put("science.nasa.gov", "NASA");
            // The link must be https, its host must map in the table to exactly the article's
            // source text, and it may carry no user info, explicit port, query or fragment, up to
            // 2048 characters; an explicit :443 fails since getPort then returns 443, not -1.
            if (!"https".equals(parsed.getProtocol()) || !source.equals(trusted.get(parsed.getHost()))
                    || parsed.getUserInfo() != null || parsed.getPort() != -1 || parsed.getQuery() != null
                    || parsed.getRef() != null || url.length() > 2048) throw new Exception("Untrusted source");
            photo = item.has("image") ? new Photo(item.getJSONObject("image")) : null;
        }
        /**
         * The default branch covers "Dünya", the one category without its own case.
         */
        String symbol() {
            switch (category) {
                case "Bilim": return "◎";
                case "Teknoloji": return "⌘";
                case "Doğa": return "❋";
                case "Kültür": return "▥";
                case "Eğitim": return "✦";
                default: return "◉";
            }
        }
    }

    static final class Photo {
        final String sha256, file, credit, alt;
        Photo(JSONObject item) throws Exception {
            sha256 = item.getString("sha256");
            file = item.getString("file");
            credit = text(item, "credit", 180);
            alt = text(item, "alt", 180);
            // The hash must be 64 lowercase hex digits and the file name exactly that hash plus
            // ".jpg".
            if (!sha256.matches("[a-f0-9]{64}") || !file.equals(sha256 + ".jpg")) throw new Exception("Invalid image");
        }
    }

    /**
     * Required text must be non-empty, at most maximum UTF-16 chars, free of angle brackets and
     * free of ISO control characters, so a newline or tab also rejects it.
     */
    static String text(JSONObject item, String name, int maximum) throws Exception {
        String value = item.getString(name);
        if (value.isEmpty() || value.length() > maximum || value.contains("<") || value.contains(">"))
            throw new Exception("Invalid text");
        for (char character : value.toCharArray()) if (Character.isISOControl(character))
            throw new Exception("Invalid control character");
        return value;
    }

    static Catalog parse(byte[] bytes) throws Exception {
        if (bytes.length > LIMIT) throw new Exception("Catalog too large");
        JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        LocalDate updated = LocalDate.parse(root.getString("updatedAt"));
        // Only schema version 1 is accepted, and the catalog date may not lie after today in UTC.
        if (root.getInt("schemaVersion") != 1 || updated.isAfter(LocalDate.now(ZoneOffset.UTC))) throw new Exception("Invalid catalog");
        JSONArray array = root.getJSONArray("items");
        if (array.length() > 64) throw new Exception("Too many articles");
        ArrayList<Article> items = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        int images = 0;
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.getJSONObject(index);
            JSONObject review = item.getJSONObject("review");
            // Each item needs a review object with status "approved" and valid reviewedBy text.
            if (!"approved".equals(review.getString("status")) || text(review, "reviewedBy", 150).isEmpty())
                throw new Exception("Not reviewed");
            for (String key : new String[]{"informative", "nonSexual", "nonObjectifying", "nonGraphic", "sourceVerified"})
                if (!Boolean.TRUE.equals(review.get(key))) throw new Exception("Failed review");
            LocalDate reviewed = LocalDate.parse(review.getString("reviewedAt"));
            LocalDate published = LocalDate.parse(item.getString("publishedAt"));
            // Requires published ≤ reviewed ≤ catalog date, so no item can claim a review newer
            // than the catalog.
            if (published.isAfter(reviewed) || reviewed.isAfter(updated)) throw new Exception("Invalid dates");
            Article article = new Article(item);
            // The counter rises only for items with a photo, so a ninth photo fails the entire
            // catalog.
            if (article.photo != null && ++images > 8) throw new Exception("Too many photos");
            if (!ids.add(article.id)) throw new Exception("Duplicate article");
            items.add(article);
        }
        items.sort((first, second) -> second.publishedAt.compareTo(first.publishedAt));
        return new Catalog(updated.toString(), items);
    }

    NewsStore(Context context) {
        images = new NewsImages(context);
        // Any failure reading or parsing the asset leaves catalog null and sets a failure message,
        // which the panel shows with its empty state.
        try (InputStream input = context.getAssets().open("news.json")) {
            catalog = parse(SourceRepository.bounded(input, LIMIT));
        } catch (Exception ignored) { message = "Seçki yüklenemedi"; }
    }

    void observe(Runnable listener) { listeners.add(listener); }
    void removeObserver(Runnable listener) { listeners.remove(listener); }

    void refresh(boolean manual) {
        long now = System.currentTimeMillis();
        // E.g. an automatic call 30 minutes after the last attempt returns, while a manual one
        // runs unless a fetch is in progress; lastAttempt is set up front, so failed attempts also
        // count.
        if (checking || (!manual && now - lastAttempt < 3_600_000L)) return;
        checking = true;
        lastAttempt = now;
        worker.execute(() -> {
            Catalog updated = null;
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) new URL(ENDPOINT).openConnection();
                // With redirects off, a 3xx reply stays non-200 and is rejected below.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(10_000);
                connection.setRequestProperty("Accept", "application/json");
                // Requires status 200 and a content type starting with application/json, with
                // parameters such as charset allowed; an unknown length (-1) passes and is bounded
                // while reading.
                if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK || connection.getContentType() == null
                        || !connection.getContentType().toLowerCase(Locale.ROOT).startsWith("application/json")
                        || connection.getContentLengthLong() > LIMIT) throw new Exception("Invalid response");
                try (InputStream input = connection.getInputStream()) {
                    updated = parse(readBounded(input, LIMIT));
                }
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
            // An effectively final copy is needed to capture the result in the posted lambda.
            Catalog result = updated;
            main.post(() -> {
                checking = false;
                // On failure the previous catalog stays in place and only the message changes.
                if (result != null) { catalog = result; message = "İncelenmiş seçki güncellendi"; }
                else message = "Yenilenemedi · Son incelenmiş seçki";
                // Iterating a copy lets a listener remove itself without a
                // ConcurrentModificationException.
                for (Runnable listener : new ArrayList<>(listeners)) listener.run();
            });
        });
    }

    static byte[] readBounded(InputStream input, int limit) throws Exception {
        long deadline = SystemClock.elapsedRealtime() + 15_000L;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // Checked after every read: with limit 262144, 32 full reads of 8192 bytes fit exactly
            // and one more byte throws; the 15-second deadline is measured from the call's start.
            if (output.size() + read > limit || SystemClock.elapsedRealtime() > deadline)
                throw new IOException("Response limit exceeded");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }
}
