/*
 * Resolves an address to document bytes by its scheme. https goes through the shared WebTransport
 * and reattaches the requested fragment. A duha address whose host is in PAGES reads a bundled
 * asset. A content address is read through the ContentResolver without its fragment. Any other
 * scheme, and a duha address with an unlisted host, throws. Local reads are capped at MAX_SOURCE
 * by bounded(). The resource, cache and close methods delegate to the same WebTransport.
 */
package com.torrorel.browser;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class SourceRepository {
    static final int MAX_SOURCE = 512 * 1024;
    static final String[] PAGES = {"welcome", "engine", "principles"};

    private final Context context;
    private final WebTransport web = new WebTransport();

    SourceRepository(Context context) {
        this.context = context;
    }

    /**
     * Reads through the cache, keeping only the bytes.
     */
    byte[] read(String address) throws IOException { return readDocument(address, false).bytes; }

    // https, yerleşik duha sayfaları ve content adreslerini okur.
    WebTransport.Document readDocument(String address, boolean bypassCache) throws IOException {
        Uri uri = Uri.parse(address);
        if ("https".equalsIgnoreCase(uri.getScheme())) {
            WebTransport.Document loaded = web.load(address, bypassCache);
            return new WebTransport.Document(loaded.bytes,
                    loaded.address + (uri.getEncodedFragment() == null ? "" : "#" + uri.getEncodedFragment()));
        }
        if ("duha".equals(uri.getScheme())) {
            String host = uri.getHost();
            // Only listed names reach the asset path. An unknown host falls through to the content
            // check and throws.
            if (java.util.Arrays.asList(PAGES).contains(host)) {
                try (InputStream input = context.getAssets().open("pages/" + host + ".html")) {
                    return new WebTransport.Document(bounded(input, MAX_SOURCE), address);
                }
            }
        }
        if (!"content".equals(uri.getScheme())) throw new IOException("Bu adres türü henüz desteklenmiyor.");
        // The fragment is removed only for opening. The returned document keeps the full address.
        Uri core = uri.buildUpon().fragment(null).build();
        try (InputStream input = context.getContentResolver().openInputStream(core)) {
            if (input == null) throw new IOException("Dosya okunamadı.");
            return new WebTransport.Document(bounded(input, MAX_SOURCE), address);
        }
    }

    byte[] resource(String address, int kind, int limit, long deadline) throws IOException {
        return web.resource(address, kind, limit, deadline);
    }

    void clearCache() { web.clear(); }

    void close() { web.close(); }

    static byte[] bounded(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // Checked before writing, so reaching the limit exactly is allowed. At 520000 bytes
            // plus a read of 8192, the total of 528192 exceeds 524288 and the read throws.
            if (output.size() + read > limit) throw new IOException(
                    "Belge boyut sınırını aşıyor (512 KiB).");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }
}
