/*
 * Fetches the stylesheets (kind 1) and images (kind 2) listed in a JSON manifest through the given
 * source, holding each to byte, pixel and time budgets, and packs the page HTML plus the fetched
 * entries into one binary blob. A failure on one resource becomes a warning and the next resource
 * is tried; only a bad manifest, a disallowed base or thread interruption aborts the whole call.
 * Decoded bitmaps are kept by resource id beside the blob, and attach later hands them and the
 * warnings to a PageScene.
 */
package com.torrorel.browser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class WebResources {
    final byte[] packed;
    final Map<Integer, Bitmap> images;
    final List<String> warnings;
    /**
     * Rough memory footprint: packed blob bytes plus the allocation size of every kept bitmap.
     */
    final int cost;
    private WebResources(byte[] packed, Map<Integer, Bitmap> images, List<String> warnings) {
        this.packed = packed; this.images = Collections.unmodifiableMap(images);
        this.warnings = warnings;
        cost = packed.length + images.values().stream().mapToInt(Bitmap::getAllocationByteCount).sum();
    }
    /**
     * Throws for a malformed manifest, more than 16 entries, or a page base that allowed rejects.
     */
    static WebResources prepare(byte[] html, String base, byte[] manifestBytes, SourceRepository source) throws Exception {
        JSONObject manifest = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
        JSONArray resources = manifest.getJSONArray("resources");
        if (resources.length() > 16) throw new IOException("Kaynak sayısı sınırı aşıldı.");
        URL baseUrl = WebTransport.allowed(base);
        // A manifest base that fails to parse or is not allowed HTTPS is ignored, and the page
        // base stays in effect.
        if (!manifest.isNull("base")) {
            try { baseUrl = WebTransport.allowed(new URL(baseUrl, manifest.getString("base")).toExternalForm()); }
            catch (IOException ignored) {}
        }
        List<byte[]> entries = new ArrayList<>(); List<String> warnings = new ArrayList<>();
        // Running totals: css counts stored stylesheet bytes (cap 65,536), reserved counts raw
        // bytes fetched across all kinds (cap 8,388,608), and pixels counts decoded image area
        // (cap 4,000,000).
        Map<Integer, Bitmap> images = new HashMap<>(); int css = 0, reserved = 0, pixels = 0;
        // One 20 second deadline covers every resource and is passed down to each fetch.
        long deadline = SystemClock.elapsedRealtime() + 20_000;
        if (manifest.optBoolean("limited"))
            warnings.add("Bu sayfa 16 alt kaynak sınırını aşıyor; kalan kaynaklar yüklenmedi.");
        for (int i = 0; i < resources.length(); i++) {
            if (Thread.currentThread().isInterrupted()) throw new IOException("Yükleme iptal edildi.");
            JSONObject item = resources.getJSONObject(i); String original = item.getString("url");
            try {
                int id = item.getInt("id"), kind = item.getInt("kind");
                // These checks throw inside the try, so a bad id or kind, an over-long URL or an
                // expired deadline only adds a warning for that item.
                if (id < 0 || id >= 16 || kind < 1 || kind > 2 || original.length() > 4096
                        || SystemClock.elapsedRealtime() >= deadline)
                    throw new IOException("Alt kaynak bütçesi doldu.");
                URL url = WebTransport.allowed(new URL(baseUrl, original).toExternalForm());
                // The full allowance is reserved up front and only the unused part is returned after a successful load.
                int previous = reserved, maximum = Math.min(kind == 1 ? 65_536 - css : 2_097_152, 8_388_608 - reserved);
                // Example: with css at 60,000 and reserved at 100,000, a stylesheet may take
                // min(5,536, 8,288,608) = 5,536 bytes.
                reserved += maximum; byte[] raw = source.resource(url.toExternalForm(), kind, maximum, deadline);
                reserved = previous + raw.length; byte[] content;
                if (kind == 1) {
                    String text = WebTransport.decode(raw, "text/css; charset=UTF-8");
                    // Bytes are decoded strictly as UTF-8, so invalid stylesheets fail here; a
                    // leading byte order mark is dropped before re-encoding and counting.
                    if (text.startsWith("\uFEFF")) text = text.substring(1);
                    byte[] encoded = text.getBytes(StandardCharsets.UTF_8); css += encoded.length; content = encoded;
                } else {
                    BitmapFactory.Options probe = new BitmapFactory.Options();
                    probe.inJustDecodeBounds = true;
                    // A bounds-only decode yields size and MIME type without allocating pixels, so
                    // the budget checks run before any real decode.
                    BitmapFactory.decodeByteArray(raw, 0, raw.length, probe);
                    int width = probe.outWidth, height = probe.outHeight;
                    // The long product avoids int overflow; with 3,000,000 pixels used, a
                    // 1200x1000 image (1,200,000) exceeds the remaining 1,000,000 and is rejected.
                    if (!Arrays.asList("image/png", "image/jpeg", "image/gif").contains(probe.outMimeType)
                            || width <= 0 || height <= 0 || width > 4096 || height > 4096 ||
                            (long) width * height > 4_000_000 - pixels)
                        throw new IOException("Görsel bozuk veya piksel bütçesi aşıldı.");
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // No density scaling, so the decoded bitmap must match the probed size
                    // exactly, as checked next.
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888; options.inScaled = false;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length, options);
                    if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height)
                        throw new IOException("Görsel çözülemedi.");
                    // The packed entry for an image holds only its width and height as two
                    // big-endian ints; the pixels stay in the images map.
                    pixels += width * height; images.put(id, bitmap);
                    ByteArrayOutputStream dimensions = new ByteArrayOutputStream();
                    DataOutputStream outputDimensions = new DataOutputStream(dimensions);
                    outputDimensions.writeInt(width); outputDimensions.writeInt(height); content = dimensions.toByteArray();
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream(); DataOutputStream out = new DataOutputStream(output);
                // Entry layout: int id, int content length, content bytes.
                out.writeInt(id); out.writeInt(content.length); out.write(content); entries.add(output.toByteArray());
            } catch (Exception failure) {
                // Interruption is rethrown so cancelling stops the whole preparation; other
                // failures become a warning with the URL cut to 160 characters.
                if (Thread.currentThread().isInterrupted()) throw failure;
                warnings.add("Alt kaynak " + original.substring(0, Math.min(original.length(), 160)) + ": " + failure.getMessage());
            }
        }
        ByteArrayOutputStream packed = new ByteArrayOutputStream(); DataOutputStream out = new DataOutputStream(packed);
        // Blob layout: 8-byte header, int HTML length, HTML bytes, int entry count, then the
        // entries in manifest order.
        out.write("DUHA-R1\0".getBytes(StandardCharsets.UTF_8)); out.writeInt(html.length); out.write(html);
        out.writeInt(entries.size()); for (byte[] entry : entries) out.write(entry);
        return new WebResources(packed.toByteArray(), images, warnings);
    }
    void attach(PageScene scene) {
        // Bitmap memory is added to the scene's byte total so its size reflects decoded images as
        // well.
        scene.images = images; scene.byteSize += images.values().stream().mapToInt(Bitmap::getAllocationByteCount).sum();
        for (String warning : warnings) scene.warnings.put(warning);
    }
}
