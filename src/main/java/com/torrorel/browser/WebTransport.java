/*
 * Fetches top-level pages and subresources over HTTPS only, validating every address and redirect
 * target with allowed, following at most five redirects by hand, and enforcing size limits and
 * deadlines. load decodes pages into UTF-8 HTML and caches them in a small access-ordered map;
 * resource returns raw bytes uncached. The cache, epoch and closed flag are shared across threads:
 * the epoch drops results from loads that overlap a clear or bypass, and closed plus the active
 * connection let close abort an in-flight fetch from another thread. Each request also gets a
 * daemon timer that disconnects it when its deadline passes so blocked reads return.
 */
package com.torrorel.browser;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

final class WebTransport {
    /**
     * bytes is always UTF-8 HTML; address is the final URL after redirects, which may differ from
     * the cache key.
     */
    static final class Document {
        final byte[] bytes;
        final String address;
        Document(byte[] bytes, String address) { this.bytes = bytes; this.address = address; }
    }
    /**
     * Access order makes the iterator's first key the least recently used, which eviction removes;
     * all access synchronizes on this map.
     */
    private final LinkedHashMap<String, Document> cache = new LinkedHashMap<>(16, .75f, true);
    /**
     * Only the most recently opened connection is held, so close can disconnect it without the
     * loading thread.
     */
    private volatile HttpsURLConnection active;
    private volatile boolean closed;
    /**
     * Guarded by the cache lock; bumped by bypass loads and clear.
     */
    private long epoch;

    static URL allowed(String value) throws IOException {
        try {
            URI uri = new URI(value);
            if (value.length() > 8192 || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null ||
                    uri.getRawUserInfo() != null || (uri.getPort() != -1 && (uri.getPort() < 1 || uri.getPort() > 65535)))
                throw new IOException("Geçerli bir HTTPS adresi gerekli.");
            return new URL("https", uri.getHost(), uri.getPort(),
                    (uri.getRawPath().isEmpty() ? "/" : uri.getRawPath()) + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        } catch (URISyntaxException | IllegalArgumentException failure) {
            throw new IOException("Adres geçersiz.");
        }
    }
    Document load(String value, boolean bypass) throws IOException {
        // The cache key is the validated request address, not where redirects end.
        URL url = allowed(value); String cacheKey = url.toExternalForm(); long generation;
        synchronized (cache) {
            if (closed) throw new IOException("Oturum kapandı.");
            if (bypass) {
                cache.clear();
                epoch++;
            }
            // A later clear or bypass bumps the epoch, so this load's result will not be cached.
            generation = epoch;
            Document cached = cache.get(cacheKey);
            if (cached != null) return cached;
        }
        long deadline = SystemClock.elapsedRealtime() + 20_000;
        // Up to six requests: the original plus five redirects, after which a further redirect
        // throws.
        for (int redirect = 0; redirect <= 5; redirect++) {
            checkDeadline(deadline);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            // Automatic redirects are off so each hop is revalidated through allowed before it is
            // requested.
            active = connection; connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
            connection.setConnectTimeout(8_000); connection.setReadTimeout(5_000);
            connection.setRequestProperty("User-Agent", "Duha/0.5.0 (Android)");
            connection.setRequestProperty("Accept", "text/html,application/xhtml+xml;q=0.9,text/plain;q=0.5");
            connection.setRequestProperty("Accept-Encoding", "identity");
            // The per-operation timeouts can add up past 20 seconds, so this timer disconnects at
            // the overall deadline; it is cancelled in the finally block on every path.
            Timer watchdog = new Timer("duha-https-deadline", true);
            watchdog.schedule(new TimerTask() {
                @Override public void run() { connection.disconnect(); }
            }, Math.max(1, deadline - SystemClock.elapsedRealtime()));
            try {
                checkDeadline(deadline);
                // The deadline is rechecked after each blocking step so a late response is
                // rejected even if it arrived.
                int status = connection.getResponseCode(); checkDeadline(deadline);
                if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                    String next = connection.getHeaderField("Location");
                    if (next == null || redirect == 5) throw new IOException("Yönlendirme sınırı aşıldı veya hedef eksik.");
                    // Relative Location values resolve against the current hop, and a non-HTTPS
                    // target is rejected by allowed.
                    url = allowed(new URL(url, next).toExternalForm());
                    continue;
                }
                if (status < 200 || status >= 300) throw new IOException("Sunucu HTTP " + status + " yanıtı verdi.");
                String type = connection.getContentType(); if (type == null) throw new IOException("Sunucu belge türünü bildirmedi.");
                String mime = type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
                if (!mime.equals("text/html") && !mime.equals("application/xhtml+xml") && !mime.equals("text/plain"))
                    throw new IOException("Bu bağlantı bir web belgesi değil. Dosya indirme desteği hazırlanıyor.");
                String encoding = connection.getContentEncoding();
                if (encoding != null && !encoding.equalsIgnoreCase("identity"))
                    throw new IOException("Bu sıkıştırma biçimi henüz desteklenmiyor.");
                // A declared length over the limit fails early; an unknown length (-1) passes and
                // the read loop enforces the cap.
                if (connection.getContentLengthLong() > 512 * 1024) throw new IOException("Belge 512 KiB sınırını aşıyor.");
                byte[] raw;
                try (InputStream input = connection.getInputStream()) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int read;
                    while ((read = input.read(buffer)) != -1) {
                        checkDeadline(deadline);
                        // Checked before writing so the buffer never grows past 512 KiB.
                        if (output.size() + read > 512 * 1024) throw new IOException("Belge 512 KiB sınırını aşıyor.");
                        output.write(buffer, 0, read);
                    }
                    raw = output.toByteArray();
                }
                String html = decode(raw, type);
                // Plain text is escaped and wrapped in a paragraph; "&" is replaced first so the
                // entities added for "<" and ">" are not escaped again.
                if (mime.equals("text/plain")) html = "<html><head><title>Metin belgesi</title></head><body><p>" +
                        html.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</p></body></html>";
                byte[] packaged = html.getBytes(StandardCharsets.UTF_8);
                // Escaping and re-encoding to UTF-8 can enlarge the text, so the limit is checked
                // again.
                if (packaged.length > 512 * 1024) throw new IOException("Dönüştürülen belge boyut sınırını aşıyor.");
                Document document = new Document(packaged, url.toExternalForm());
                synchronized (cache) {
                    // A result is stored only if the session is open and no clear or bypass
                    // happened since the generation was captured.
                    if (!closed && epoch == generation) {
                        cache.put(cacheKey, document);
                        // Evicts least recently used entries until at most 8 remain totalling at
                        // most 2 MiB; adding 300 KiB to 1.9 MiB cached removes the eldest first.
                        while (cache.size() > 8 || cache.values().stream().mapToInt(item -> item.bytes.length).sum() > 2 * 1024 * 1024)
                            cache.remove(cache.keySet().iterator().next());
                    }
                }
                return document;
            } finally {
                watchdog.cancel();
                connection.disconnect(); active = null;
            }
        }
        throw new IOException("Yönlendirme sınırı aşıldı.");
    }
    /**
     * kind 1 requests CSS, any other kind images; limit and deadline come from the caller and
     * nothing is cached.
     */
    byte[] resource(String value, int kind, int limit, long deadline) throws IOException {
        URL url = allowed(value);
        for (int redirect = 0; redirect <= 5; redirect++) {
            checkDeadline(deadline);
            // A caller whose byte budget is used up passes zero or less and fails here.
            if (limit <= 0) throw new IOException("Alt kaynak bütçesi doldu.");
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            active = connection;
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            // Each hop's timeout is the smaller of 5 seconds and the time left, at least 1 ms:
            // 12,300 ms left gives 5,000, 700 ms gives 700.
            int remaining = (int) Math.max(1, Math.min(5000, deadline - SystemClock.elapsedRealtime()));
            connection.setConnectTimeout(remaining); connection.setReadTimeout(remaining);
            connection.setRequestProperty("Accept", kind == 1 ? "text/css" : "image/png,image/jpeg,image/gif");
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", "Duha/0.5.0 (Android)");
            Timer watchdog = new Timer("duha-resource-deadline", true);
            watchdog.schedule(new TimerTask() {
                @Override public void run() { connection.disconnect(); }
            }, remaining);
            try {
                checkDeadline(deadline);
                int status = connection.getResponseCode();
                checkDeadline(deadline);
                if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                    String next = connection.getHeaderField("Location");
                    if (next == null || redirect == 5) throw new IOException("Alt kaynak yönlendirme sınırı aşıldı.");
                    url = allowed(new URL(url, next).toExternalForm());
                    continue;
                }
                String type = connection.getContentType();
                // A missing content type yields an empty MIME type, which fails the type check
                // below.
                String mime = type == null ? "" : type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
                if (status < 200 || status >= 300 || (kind == 1 ? !mime.equals("text/css") :
                        !Arrays.asList("image/png", "image/jpeg", "image/gif").contains(mime)))
                    throw new IOException("Alt kaynak HTTP/MIME yanıtı uygun değil.");
                String encoding = connection.getContentEncoding();
                if (encoding != null && !encoding.equalsIgnoreCase("identity"))
                    throw new IOException("Alt kaynak sıkıştırması desteklenmiyor.");
                if (connection.getContentLengthLong() > limit) throw new IOException("Alt kaynak boyut sınırı aşıldı.");
                try (InputStream input = connection.getInputStream()) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        checkDeadline(deadline);
                        if (output.size() + count > limit) throw new IOException("Alt kaynak boyut sınırı aşıldı.");
                        output.write(buffer, 0, count);
                    }
                    return output.toByteArray();
                }
            } finally {
                watchdog.cancel();
                connection.disconnect(); active = null;
            }
        }
        throw new IOException("Alt kaynak yüklenemedi.");
    }
    /**
     * The last charset parameter wins, with quotes stripped, defaulting to UTF-8; malformed or
     * unmappable bytes and unknown charset names all become an IOException.
     */
    static String decode(byte[] bytes, String contentType) throws IOException {
        String name = "UTF-8";
        for (String part : contentType.split(";")) {
            String trimmed = part.trim();
            if (trimmed.toLowerCase(Locale.ROOT).startsWith("charset="))
                name = trimmed.substring(8).replace("\"", "").replace("'", "").trim();
        }
        try {
            return Charset.forName(name).newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
        } catch (IllegalArgumentException | CharacterCodingException failure) {
            throw new IOException("Belgenin karakter kodlaması desteklenmiyor veya geçersiz.");
        }
    }
    private void checkDeadline(long deadline) throws IOException {
        // Cancellation is checked before time so a closed or interrupted load reports
        // cancellation, not a timeout.
        if (closed || Thread.currentThread().isInterrupted())
            throw new IOException("Yükleme iptal edildi.");
        if (SystemClock.elapsedRealtime() > deadline) throw new IOException("Sunucu yanıt süresini aştı.");
    }
    void clear() {
        synchronized (cache) {
            // Bumping the epoch keeps loads already in flight from storing their results after the
            // clear.
            epoch++;
            cache.clear();
        }
    }
    void close() {
        // Set before clearing so in-flight loads see it at their cache check and at their next
        // deadline check.
        closed = true;
        clear();
        // Read once into a local because the loading thread may null the field concurrently.
        HttpsURLConnection current = active;
        if (current != null) current.disconnect();
    }
}
