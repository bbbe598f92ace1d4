/*
 * Shows news photos in ImageViews. It checks a 6 MiB memory cache first, then bundled assets, then
 * an HTTPS download, decoding on one background thread. Every source must match the photo's
 * SHA-256 and pass the JPEG checks in decode. The view's tag holds the expected hash, so a result
 * arriving for a view that was rebound to another photo is cached but not shown. When both sources
 * fail, the view is hidden.
 */
package com.torrorel.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

final class NewsImages {
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Sized in bytes: each bitmap counts its allocation size, so about 6 MiB of pixels stay cached
     * before the least recently used are evicted.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(6 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
    };

    NewsImages(Context context) { this.context = context.getApplicationContext(); }

    void load(NewsStore.Photo photo, ImageView view) {
        // The posted result compares against this tag to detect that the view was reused.
        view.setTag(photo.sha256);
        // A recycled view may have been hidden by an earlier failed load.
        view.setVisibility(View.VISIBLE);
        view.setContentDescription(photo.alt);
        Bitmap cached = cache.get(photo.sha256);
        if (cached != null) { view.setImageBitmap(cached); return; }
        // Weak, so a pending load does not keep a discarded view alive.
        WeakReference<ImageView> target = new WeakReference<>(view);
        worker.execute(() -> {
            Bitmap bitmap = null;
            try (InputStream stream = context.getAssets().open("news-images/" + photo.file)) {
                bitmap = decode(NewsStore.readBounded(stream, 1024 * 1024), photo.sha256);
            } catch (Exception ignored) {}
            if (bitmap == null) {
                HttpsURLConnection connection = null;
                try {
                    connection = (HttpsURLConnection) new URL(
                            "https://images.example/news/images/" + photo.file).openConnection();
                    // Redirects and HTTP caching are off, so the bytes come only from this exact
                    // request; the hash check applies either way.
                    connection.setInstanceFollowRedirects(false);
                    connection.setUseCaches(false);
                    connection.setConnectTimeout(8_000);
                    connection.setReadTimeout(5_000);
                    // An unknown length is reported as -1 and passes this check; the body read is
                    // still given a 1 MiB bound.
                    if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK ||
                            connection.getContentLengthLong() > 1024 * 1024) {
                        throw new Exception("Invalid image response");
                    }
                    try (InputStream stream = connection.getInputStream()) {
                        bitmap = decode(NewsStore.readBounded(stream, 1024 * 1024), photo.sha256);
                    }
                } catch (Exception ignored) {
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
            Bitmap output = bitmap;
            main.post(() -> {
                ImageView imageView = target.get();
                // Cached even when the view is gone or reused, so a later bind of this photo finds
                // it.
                if (output != null) cache.put(photo.sha256, output);
                if (imageView == null || !photo.sha256.equals(imageView.getTag())) return;
                if (output != null) imageView.setImageBitmap(output);
                else imageView.setVisibility(View.GONE);
            });
        });
    }

    /**
     * Throws unless the bytes hash to expectedHash as lowercase hex and form a JPEG with each side
     * between 1 and 2048 pixels.
     */
    static Bitmap decode(byte[] bytes, String expectedHash) throws Exception {
        StringBuilder hash = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hash.append(String.format(Locale.ROOT, "%02x", value & 255));
        }
        if (!hash.toString().equals(expectedHash)) throw new Exception("Image hash mismatch");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (!"image/jpeg".equals(bounds.outMimeType) || bounds.outWidth < 1 || bounds.outHeight < 1 ||
                bounds.outWidth > 2048 || bounds.outHeight > 2048) throw new Exception("Invalid dimensions");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side fits 1024: 2048 gives 2, 1500 gives 2 (750
        // pixels), and 1024 stays at 1.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1024) {
            options.inSampleSize *= 2;
        }
        Bitmap output = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (output == null) throw new Exception("Invalid photo");
        return output;
    }
}
