/*
 * A bound service whose binder validates a render request, creates a pipe and queues native
 * rendering on a worker. It returns the read end at once. The worker writes either the engine's
 * bytes or a JSON object with an "error" key to the write end. Closing that end gives the reader
 * end-of-stream in both cases. If the pipe cannot be made or the task is refused, render closes
 * both ends and returns null.
 */
package com.torrorel.browser;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

// Belgeyi ayrı bir hizmette yerel motorla işler ve sonucu bir boru üzerinden döndürür.
public final class RendererService extends Service {
    /**
     * One thread with a queue of two allows one running and two waiting requests. The default
     * abort policy makes execute throw for a fourth, and the catch below handles it.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(2));

    private final IRenderer.Stub binder = new IRenderer.Stub() {
        @Override
        public ParcelFileDescriptor render(byte[] html, int viewport) {
            // && binds tighter than ||, so a viewport of 0 is accepted on its own. Any other
            // viewport must lie within 160..8192.
            if (html == null || html.length > 590860 || viewport != 0 && (viewport < 160 || viewport > 8192))
                return null;
            ParcelFileDescriptor[] pipe = null;
            try {
                pipe = ParcelFileDescriptor.createPipe();
                ParcelFileDescriptor reader = pipe[0], writer = pipe[1];
                worker.execute(() -> {
                    // Closing this stream closes the write descriptor, so the reader sees
                    // end-of-stream even when rendering failed.
                    try (OutputStream output = new ParcelFileDescriptor.AutoCloseOutputStream(writer)) {
                        byte[] result;
                        try {
                            result = NativeEngine.render(html, viewport, new NativeEngine.TextMeasurer());
                            if (result == null) throw new IllegalStateException("Motor yanıtı boş.");
                        } catch (Exception | LinkageError error) {
                            JSONObject failure = new JSONObject();
                            failure.put("error",
                                    "Motor belgeyi işleyemedi: " + error.getClass().getSimpleName());
                            result = failure.toString().getBytes(StandardCharsets.UTF_8);
                        }
                        output.write(result);
                    } catch (Exception ignored) { }
                });
                return reader;
            } catch (Exception failure) {
                // Reached when execute rejects the task or pipe setup fails. Both ends are closed
                // so neither descriptor leaks.
                if (pipe != null) for (ParcelFileDescriptor descriptor : pipe) try {
                    descriptor.close();
                } catch (Exception ignored) { }
                return null;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts the running render and discards queued ones.
        worker.shutdownNow();
        super.onDestroy();
    }
}
