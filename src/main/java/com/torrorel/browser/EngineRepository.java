/*
 * Turns a page address into a PageScene. It reads the document through SourceRepository, renders
 * it with the renderer reached by binding RendererService, and reports back on the main thread
 * through Completion. Loads run one at a time on a single worker thread. The service callbacks
 * swap the shared connection future. The two LRU caches and their epoch are touched only under the
 * cache lock. For https documents, a zero-width render first yields a resource manifest,
 * WebResources packs the document from it, and the full render uses the packed bytes.
 */
package com.torrorel.browser;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class EngineRepository {
    /**
     * Runs on the main thread with either a scene or an error message; cached is true only when
     * the scene came from the scene cache.
     */
    interface Completion {
        void complete(PageScene scene, boolean cached, String error);
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread keeps loads in order, and the queue of 24 makes execute throw
     * RejectedExecutionException once 24 loads wait behind the running one.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(24));
    /**
     * Access-ordered, so the first key in iteration is the least recently used scene; keys combine
     * page address, viewport width and a hash of the rendered bytes.
     */
    private final LinkedHashMap<String, PageScene> cache = new LinkedHashMap<>(16, 0.75f, true);
    private final SourceRepository sources;
    /**
     * Also access-ordered; keys combine the document address and a hash of the raw document bytes.
     */
    private final LinkedHashMap<String, WebResources> resourceCache = new LinkedHashMap<>(4, 0.75f, true);
    /**
     * Bumped under the cache lock by reload, clearCache and close; a load stores results only if
     * the epoch it read at start is still current.
     */
    private long cacheEpoch;
    /**
     * Volatile and replaced on disconnect, so each load waits on whichever future is current when
     * it reaches get.
     */
    private volatile CompletableFuture<IRenderer> connection = new CompletableFuture<>();
    private volatile boolean closed;
    private final ServiceConnection service = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            connection.complete(IRenderer.Stub.asInterface(binder));
        }
        @Override public void onServiceDisconnected(ComponentName name) {
            // A fresh pending future makes later loads wait, up to their 12-second timeout, for a
            // reconnect instead of using the lost binder.
            connection = new CompletableFuture<>();
        }
        @Override public void onBindingDied(ComponentName name) {
            // Loads already waiting fail at once; the dead binding is then dropped and rebuilt,
            // and bind does nothing after close.
            connection.completeExceptionally(new IOException("Motor bağlantısı kapandı."));
            context.unbindService(this);
            connection = new CompletableFuture<>();
            bind();
        }
        @Override public void onNullBinding(ComponentName name) {
            connection.completeExceptionally(new IOException("Motor açılamadı."));
        }
    };

    EngineRepository(Context context) {
        this.context = context.getApplicationContext();
        sources = new SourceRepository(context);
        bind();
    }

    private void bind() {
        if (closed) return;
        Intent intent = new Intent(context, RendererService.class);
        // A false return means no callback will follow, so the pending future is failed rather
        // than left for loads to time out on.
        if (!context.bindService(intent, service, Context.BIND_AUTO_CREATE)) {
            connection.completeExceptionally(new IOException("Motor servisine bağlanılamadı."));
        }
    }

    /**
     * Returns at once; a hit, a miss or an error always reaches completion through deliver, even
     * when the queue is full.
     */
    void load(String rawAddress, int viewportWidth, boolean reload, Completion completion) {
        try {
            worker.execute(() -> {
                try {
                    final long requestEpoch;
                    synchronized (cache) {
                        if (reload) {
                            cacheEpoch++;
                            cache.clear();
                            resourceCache.clear();
                        }
                        requestEpoch = cacheEpoch;
                    }
                    WebTransport.Document document = sources.readDocument(rawAddress, reload);
                    byte[] sourceDocument = document.bytes;
                    IRenderer renderer = connection.get(12, TimeUnit.SECONDS);
                    WebResources webResources = null;
                    // Only https documents go through resource discovery; other documents are
                    // rendered from their raw bytes with no images attached.
                    if (document.address.startsWith("https://")) {
                        // The same address with changed content hashes differently and so gets its
                        // own entry.
                        String resourceKey = document.address + "\n" + Base64.getEncoder().encodeToString(
                                MessageDigest.getInstance("SHA-256").digest(sourceDocument));
                        synchronized (cache) {
                            // A reload never reuses resources, even ones stored by another task
                            // since the clear above.
                            webResources = reload ? null : resourceCache.get(resourceKey);
                            if (reload) resourceCache.clear();
                        }
                        if (webResources == null) {
                            // A zero width asks the engine for the resource manifest of the document.
                            ParcelFileDescriptor descriptor = renderer.render(sourceDocument, 0);
                            if (descriptor == null) {
                                throw new IOException("Kaynak keşfi başlatılamadı.");
                            }
                            byte[] manifest = readResponse(descriptor);
                            webResources = WebResources.prepare(
                                    sourceDocument, document.address, manifest, sources);
                            synchronized (cache) {
                                // Skipped if a reload, clearCache or close happened while this
                                // task ran, so a stale result cannot refill an emptied cache.
                                if (!closed && cacheEpoch == requestEpoch) {
                                    resourceCache.put(resourceKey, webResources);
                                    // Evicts least recently used entries until at most 2 remain
                                    // and their total cost is within 16 MiB; one entry over 16 MiB
                                    // evicts everything, itself included.
                                    while (resourceCache.size() > 2 || resourceCache.values().stream()
                                            .mapToInt(resource -> resource.cost).sum() > 16 * 1024 * 1024) {
                                        resourceCache.remove(resourceCache.keySet().iterator().next());
                                    }
                                }
                            }
                        }
                        // From here the packed document replaces the source, so the scene key
                        // hashes the packed bytes.
                        sourceDocument = webResources.packed;
                    }
                    // Addresses that differ only after the # share one cache prefix.
                    String pageAddress = Uri.parse(rawAddress).buildUpon().fragment(null).build().toString();
                    String cachePrefix = pageAddress + "\n";
                    // For viewport 360 the key is the address without fragment, a newline, 360, a
                    // newline and the base64 hash, so each width is a separate entry.
                    String key = cachePrefix + viewportWidth + "\n" + Base64.getEncoder()
                            .encodeToString(MessageDigest.getInstance("SHA-256").digest(sourceDocument));
                    PageScene cached;
                    synchronized (cache) {
                        // A reload drops every width cached for this page, not only the requested
                        // one.
                        if (reload) cache.keySet().removeIf(current -> current.startsWith(cachePrefix));
                        cached = cache.get(key);
                    }
                    if (cached != null) {
                        // A hit keeps its rendered content, but its document address and images
                        // are refreshed from this request.
                        cached.documentAddress = document.address;
                        if (webResources != null) cached.images = webResources.images;
                        deliver(completion, cached, true, null);
                        return;
                    }
                    ParcelFileDescriptor descriptor = renderer.render(sourceDocument, viewportWidth);
                    if (descriptor == null) throw new IOException("Motor isteği kabul edemedi.");
                    byte[] scene = readResponse(descriptor);
                    PageScene parsed = new PageScene(scene);
                    parsed.documentAddress = document.address;
                    if (webResources != null) webResources.attach(parsed);
                    synchronized (cache) {
                        // Scenes over 16 MiB are delivered but not stored, since the eviction loop
                        // would remove them at once.
                        if (!closed && requestEpoch == cacheEpoch && parsed.byteSize <= 16 * 1024 * 1024) {
                            cache.put(key, parsed);
                            // At most 8 scenes and 16 MiB in total; a ninth put removes the least
                            // recently read scene.
                            while (cache.size() > 8 || cache.values().stream()
                                    .mapToLong(current -> current.byteSize).sum() > 16L * 1024 * 1024) {
                                cache.remove(cache.keySet().iterator().next());
                            }
                        }
                    }
                    deliver(completion, parsed, false, null);
                } catch (Exception error) {
                    String message = error.getMessage();
                    deliver(completion, null, false,
                            message == null ? "Belge işlenemedi. Yeniden deneyebilirsin." : message);
                }
            });
        } catch (RejectedExecutionException error) {
            // The task never ran, so the busy error is posted here instead.
            deliver(completion, null, false, "Motor meşgul. Biraz sonra yeniden dene.");
        }
    }

    private void deliver(Completion completion, PageScene scene, boolean cached, String error) {
        main.post(() -> {
            // closed is read when the posted callback runs, so callbacks queued before close are
            // dropped.
            if (!closed) completion.complete(scene, cached, error);
        });
    }

    void clearCache(Runnable completion) {
        sources.clearCache();
        synchronized (cache) {
            // Bumping the epoch stops a load in progress from storing its result in the emptied
            // caches.
            cacheEpoch++;
            cache.clear();
            resourceCache.clear();
        }
        main.post(completion);
    }

    void close() {
        // Set first so that bind does nothing and pending deliveries are dropped.
        closed = true;
        sources.close();
        synchronized (cache) {
            cacheEpoch++;
            cache.clear();
            resourceCache.clear();
        }
        // Queued loads are discarded and the running one is interrupted; none of them reports
        // anything, because deliver checks closed.
        worker.shutdownNow();
        // Cancelling fails the current future, so a load blocked in get stops waiting.
        connection.cancel(true);
        // unbindService throws IllegalArgumentException when nothing is bound, which is ignored
        // here.
        try { context.unbindService(service); } catch (IllegalArgumentException ignored) {}
    }

    /**
     * Reads the renderer's pipe to end of stream under one 15-second deadline for the whole
     * response and a 24 MiB cap; the stream closes the descriptor on exit.
     */
    private static byte[] readResponse(ParcelFileDescriptor descriptor) throws Exception {
        try (InputStream input = new ParcelFileDescriptor.AutoCloseInputStream(descriptor)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16_384];
            long deadline = SystemClock.elapsedRealtime() + 15_000;
            while (true) {
                // The time left shrinks on each pass: with 14,200 ms already used, the next poll
                // gets 800 ms.
                int remaining = (int) (deadline - SystemClock.elapsedRealtime());
                if (remaining <= 0) throw new IOException("Motor yanıt süresini aştı.");
                StructPollfd poll = new StructPollfd();
                poll.fd = descriptor.getFileDescriptor();
                poll.events = (short) OsConstants.POLLIN;
                // poll returns 0 only when the timeout passes with nothing ready, so a silent
                // engine fails here instead of blocking in read.
                if (Os.poll(new StructPollfd[]{poll}, remaining) == 0) {
                    throw new IOException("Motor yanıt süresini aştı.");
                }
                int read = input.read(buffer);
                if (read < 0) break;
                // Checked before writing, so the output never exceeds 25,165,824 bytes.
                if (output.size() + read > 24 * 1024 * 1024) {
                    throw new IOException("Motor çıktı sınırını aştı.");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }
}
