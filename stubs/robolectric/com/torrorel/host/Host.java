// The host's part that Android does for the app and Robolectric does only when told: the bound
// RendererService's binder for bindService, and a main looper that runs what other threads post.
// Used by the tests and by DuhaStart alike.
package com.torrorel.host;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.torrorel.browser.RendererService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public final class Host {
    private Host() {}

    /** Hands RendererService's real binder to whoever binds it, as Android would. */
    public static void bindRenderer(Application app) {
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RendererService.class),
                Robolectric.setupService(RendererService.class).onBind(null));
    }

    /** Runs the main looper until done holds, for at most timeoutMs of real time. */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMs) {
        long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            if (System.nanoTime() > deadline) return false;
            try { Thread.sleep(5); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
        }
    }
}
