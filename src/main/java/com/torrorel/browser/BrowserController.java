/*
 * Drives what the current tab shows. Each user action (navigate, select, close, back or forward,
 * reload, a width change) first changes a BrowserSession tab and then ends in ensureLoaded.
 * ensureLoaded either sets up an in-app page or starts an asynchronous engine load. Every
 * navigation and load bumps the tab's generation counter, and the engine callback drops its result
 * unless the tab is still open and the generation still matches. A successful load can rewrite the
 * history entry, record a visit, apply a fragment's scroll offset and evict background tabs'
 * scenes.
 */
package com.torrorel.browser;

import android.net.Uri;

final class BrowserController {
    final BrowserSession session;
    final EngineRepository engine;
    /**
     * May be null when the two-argument constructor is used; visit recording and the revision
     * snapshot are then skipped.
     */
    private final VisitStore visits;
    /**
     * The single observer run by changed(); when it is null, notifications are simply dropped.
     */
    Runnable listener;
    /**
     * The layout width sent to the engine, starting at 360; setWidth keeps it within 160..8192.
     */
    private int width;
    BrowserController(
        BrowserSession session, EngineRepository engine, VisitStore visits) {
        this.session = session; this.engine = engine;
        this.visits = visits; width = 360;
    }
    BrowserController(
        BrowserSession session, EngineRepository engine) { this(session, engine, null); }
    void changed() { if (listener != null) listener.run(); }
    void setWidth(int next) {
        // The width is clamped first, so 100 becomes 160 and 10000 becomes 8192. An unchanged
        // width returns early. Otherwise record=false means the tab reloads only if its scene or
        // pending load was made for another width.
        next = Math.max(160, Math.min(8192, next));
        if (width == next) return;
        width = next; ensureLoaded(false, false);
    }

    void navigate(String input) {
        String address = BrowserSession.normalize(input);
        // An over-long address is rejected before history is touched, and the error appears on the
        // current tab.
        if (address.length() > 8192) { session.current().error = "Adres çok uzun."; changed(); return; }
        final BrowserSession.Tab current = session.current();
        // visit() ignores an address equal to the current one. The generation bump still happens,
        // so any load already in flight for this tab becomes stale.
        current.visit(address); current.generation++; current.loading = false; current.scene = null;
        current.error = null; ensureLoaded(false, true);
    }
    /**
     * select and close pass record=false, so a tab that already holds a scene at the current width
     * is not reloaded.
     */
    void select(String id) { session.select(id); ensureLoaded(false, false); }
    /**
     * newTab returns false at MAX_TABS, and then nothing happens. A new tab only triggers a
     * notification and starts no load.
     */
    void newTab() { if (session.newTab()) changed(); }
    void close(String id) { session.close(id); ensureLoaded(false, false); }
    void back() {
        final BrowserSession.Tab current = session.current();
        // At the first entry this does nothing. Moving the position leaves later entries in place,
        // so forward can return to them.
        if (current.position == 0) return; current.position--;
        current.scrollY = 0f; current.scene = null; current.loading = false; current.generation++;
        ensureLoaded(false, true);
    }
    void forward() {
        final BrowserSession.Tab current = session.current();
        if (current.position + 1 >= current.history.size()) return; current.position++;
        current.scrollY = 0f; current.scene = null; current.loading = false; current.generation++;
        ensureLoaded(false, true);
    }
    /**
     * record=true always passes the skip check, so reload always asks the engine again; refresh is
     * passed through unchanged.
     */
    void reload(boolean refresh) { ensureLoaded(refresh, true); }
    void start() { ensureLoaded(false, false); }

    /**
     * https, content, and duha welcome/engine/principles go to the engine. duha
     * home/settings/search get only a title. Anything else gets an unsupported error. record=true
     * forces a load even when a usable scene exists, and it also logs a successful load as a
     * visit.
     */
    private void ensureLoaded(boolean refresh, boolean record) {
        final BrowserSession.Tab current = session.current();
        String selected = current.address();
        Uri target = Uri.parse(selected); String host = target.getHost();
        // The https scheme matches in any case, but content and duha must be lowercase to count.
        boolean web = "https".equalsIgnoreCase(target.getScheme());
        boolean local = web || "content".equals(target.getScheme())
            || ("duha".equals(target.getScheme()) && ("welcome".equals(host)
            || "engine".equals(host) || "principles".equals(host)));
        if (!local) {
            current.loading = false; current.error = null;
            current.title = "settings".equals(host) ? "Ayarlar"
                : "search".equals(host) ? "Yerel arama" : "Yeni sekme";
            if (!("duha".equals(target.getScheme()) && ("home".equals(host) || "settings".equals(host)
                || "search".equals(host)))) {
                current.title = "Henüz desteklenmiyor";
                current.error = "Bu adres türü desteklenmiyor. HTTPS adresi veya yerel bir HTML belgesi açabilirsin. JavaScript, formlar ve medya desteği geliştirme aşamasında.";
            }
            changed(); return;
        }
        // Aynı genişlikte hazır ya da yüklenmekte olan belge, yeniden yükleme istenmedikçe tekrar açılmaz.
        if (!record && (current.scene != null && current.renderedWidth == width
            || current.loading && current.renderedWidth == width)) { changed(); return; }

        // renderedWidth is set before the load finishes, so the skip check above also covers a
        // load that is still pending at this width.
        current.loading = true; current.error = null; current.renderedWidth = width;
        final int generation = ++current.generation;

        // A tab that already shows a scene keeps its title during a width or refresh reload.
        if (current.scene == null) current.title = "Açılıyor…";
        changed();

        // The visit revision is read before the asynchronous load and handed to record along with
        // the result.
        final int revision = visits == null ? 0 : visits.revision;
        engine.load(selected, width, refresh, (scene, cacheHit, err) -> {
            // The callback is ignored if the tab was closed or if a later navigation or load
            // changed its generation.
            if (!session.tabs.contains(current) || current.generation != generation) return;
            current.loading = false; current.scene = scene; current.error = err;
            current.cacheHit = cacheHit;
            current.title = scene == null ? "Belge açılamadı" : scene.title;
            if (scene != null && scene.documentAddress != null) {
                // Belgenin motorca bildirilen son adresi geçerli geçmiş kaydının yerine yazılır.
                current.history.set(current.position, scene.documentAddress);
            }
            if (scene != null && record && visits != null) {
                // current.address() is read after the history rewrite, so the engine-reported
                // address is the one recorded.
                visits.record(current.address(), scene.title, revision);
            }
            if (scene != null && target.getFragment() != null) {
                // A fragment such as #intro takes the scroll offset stored under "intro" in the
                // scene's anchors, or 0 if that anchor is missing.
                current.scrollY = (float) scene.anchors.optDouble(target.getFragment(), 0);
            }
            // Sums the scenes of every tab, the current one included, before deciding whether to
            // evict.
            long total = 0; int loaded = 0;
            for (BrowserSession.Tab tab : session.tabs) {
                if (tab.scene != null) {
                    total += tab.scene.byteSize; loaded++;
                }
            }
            // Hazır sahneler 3 sekmeyi ya da 12 MiB'ı aşarsa arka plan sekmelerinin sahneleri bırakılır.
            for (BrowserSession.Tab tab : session.tabs) {
                // The selected tab is never evicted. Background tabs are cleared in list order
                // until both limits hold. For example, five 1 MiB scenes lose the first two
                // background scenes.
                if (tab == session.current() || tab.scene == null) continue;
                if (loaded <= 3 && total <= 12L * 1024 * 1024) continue;
                total -= tab.scene.byteSize; loaded--; tab.scene = null;
            }
            // Listeners hear about the finished load only if the loaded tab is still selected.
            if (session.current() == current) changed();
        });
    }

    void followLink(String href) {
        String base = session.current().address();
        if (base.startsWith("https://")) {
            try {
                String resolved = new java.net.URL(new java.net.URL(base),
                    href).toExternalForm();
                WebTransport.allowed(resolved); navigate(resolved);
            } catch (java.io.IOException ignored) {}
            return;
        }
        // A fragment-only link keeps the current address and replaces only its fragment.
        if (href.startsWith("#")) {
            Uri current = Uri.parse(session.current().address());
            navigate(current.buildUpon().fragment(href.substring(1)).build().toString());
            return;
        }
        Uri parsed = Uri.parse(href);
        if (parsed.getScheme() == null && session.current().address().startsWith("duha://")) {
            navigate("duha://" + href.replace(".html", "")); return;
        }
        // Links with other schemes are ignored. An http link still reaches navigate, where
        // ensureLoaded reports it as unsupported.
        if ("duha".equals(parsed.getScheme()) || "content".equals(parsed.getScheme())
            || "https".equals(parsed.getScheme()) || "http".equals(parsed.getScheme())) {
            navigate(href);
        }
    }
}
