package com.torrorel.browser;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

// Tarayıcının tek ekranı: oturumu açar, parçaları birleştirir ve seçili sekmeyi gösterir.
public final class MainActivity extends Activity {
    /**
     * Pairs of stored preference value and shown label. settings() steps through it two at a time,
     * so its length must stay even.
     */
    private static final String[] APPEARANCES = {"system", "Sistem", "light", "Açık", "dark", "Koyu"};
    /**
     * ARGB accent colours, matched by index with ACCENT_NAMES. After recreate, style.accent holds
     * the chosen one, which is how the current swatch gets its tick.
     */
    private static final int[] ACCENTS = {0xff7561d4, 0xff2f6fd6, 0xff1f8a5b, 0xffc8641e, 0xffc2384c};
    private static final String[] ACCENT_NAMES = {"Mor", "Mavi", "Yeşil", "Turuncu", "Kırmızı"};

    /**
     * These fields are package-visible, and ActivityTest reads controller, style and preferences
     * directly.
     */
    DuhaApplication app;
    SharedPreferences preferences;
    UiStyle style;
    VisitStore visits;
    BrowserController controller;
    private EditText address;
    private LinearLayout tabStrip, page;
    /**
     * Chooses between frequent and recent suggestions on the home page. It lives only in memory,
     * so it starts false again after every recreate.
     */
    private boolean frequent;

    /**
     * The controller and its listener are created before any view that calls them.
     * controller.start() runs only after setContentView, so a render it triggers finds address,
     * tabStrip and page already built.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        app = (DuhaApplication) getApplication();
        preferences = getSharedPreferences("duha", MODE_PRIVATE);
        style = new UiStyle(this, preferences);
        visits = app.visits();
        controller = new BrowserController(
                BrowserSession.restore(preferences.getString("session", "")), app.engine(), visits);
        // Every call the controller makes to its listener rebuilds the whole screen.
        controller.listener = this::render;

        LinearLayout root = vertical();
        root.setBackgroundColor(style.background);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(4), dp(4), dp(4), 0);
        bar.addView(icon("‹", "Geri", controller::back));
        bar.addView(icon("›", "İleri", controller::forward));
        // ActivityTest shows that a reload from this button leaves the tab's cacheHit false. The
        // error page's retry passes false instead.
        bar.addView(icon("↻", "Yenile", () -> controller.reload(true)));
        address = new EditText(this);
        address.setSingleLine();
        // The URI text variation with a single line and the GO action gives a keyboard suited to
        // addresses.
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        address.setImeOptions(EditorInfo.IME_ACTION_GO);
        address.setHint("Adres ya da arama");
        address.setTextSize(14);
        address.setTextColor(style.ink);
        address.setHintTextColor(style.muted);
        address.setPadding(dp(14), dp(8), dp(14), dp(8));
        address.setBackground(UiStyle.rounded(style.surface, dp(20)));
        address.setOnEditorActionListener((view, action, event) -> {
            controller.navigate(view.getText().toString());
            return true;
        });
        // Zero width with weight 1 lets the field take all the space left between the icons.
        bar.addView(address, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(icon("⚙", "Ayarlar", () -> controller.navigate("duha://settings")));
        root.addView(bar);
        HorizontalScrollView strip = new HorizontalScrollView(this);
        strip.setHorizontalScrollBarEnabled(false);
        tabStrip = new LinearLayout(this);
        tabStrip.setPadding(dp(4), dp(4), dp(4), dp(4));
        strip.addView(tabStrip);
        root.addView(strip);
        page = vertical();
        // The page's width in dp is the engine's viewport; a new width lays the page out again.
        page.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only width changes matter; height-only changes are ignored. The call is posted so it
            // runs after the current layout pass. For example, 960 px at density 3 gives a width
            // of 320.
            if (right - left != oldRight - oldLeft)
                view.post(() -> controller.setWidth(Math.round((right - left) / density())));
        });
        // Zero height with weight 1 makes the page fill everything below the bar and the tab
        // strip.
        root.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        controller.start();
        // A recreated activity keeps its intent, which was opened already.
        if (state == null) open(getIntent());
    }

    /**
     * Each later VIEW intent delivered to the running activity is opened the same way as the
     * launching one.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        open(intent);
    }

    private void open(Intent intent) {
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null)
            controller.navigate(intent.getData().toString());
    }

    @Override protected void onPause() {
        // The session is saved on every pause. apply() updates the in-memory preferences at once
        // and writes to disk in the background, and the next onCreate restores from this string.
        preferences.edit().putString("session", controller.session.save()).apply();
        super.onPause();
    }

    @Override public void onBackPressed() {
        // Back steps through the current tab's history while position is above 0. At the first
        // entry it falls through to the default handling, which leaves the activity.
        if (controller.session.current().position > 0) controller.back();
        else super.onBackPressed();
    }

    /**
     * No views are kept between calls, so the canvas is rebuilt too. The scroll offset survives
     * only because document() saves it into and restores it from tab.scrollY.
     */
    void render() {
        BrowserSession.Tab tab = controller.session.current();
        // Setting identical text would reset the cursor and selection, so setText is skipped when
        // the field already shows the address.
        if (!address.getText().toString().equals(tab.address())) address.setText(tab.address());
        tabStrip.removeAllViews();
        for (int index = 0; index < controller.session.tabs.size(); index++) {
            BrowserSession.Tab each = controller.session.tabs.get(index);
            // The slot to this tab's left, captured for the long press. For example, the tab at
            // index 1 moves to 0.
            int left = index - 1;
            // select, close and move take the tab's id, not its index.
            TextView title = choice(each.title, each == tab, () -> controller.select(each.id));
            title.setSingleLine();
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setMaxWidth(dp(150));
            // A long press moves the tab one place to the left.
            title.setOnLongClickListener(view -> {
                controller.session.move(each.id, left);
                // move is called on the session rather than through the controller, so the strip
                // is redrawn here by hand.
                render();
                return true;
            });
            tabStrip.addView(title);
            // The title in the description makes each close button distinct for accessibility and
            // for the tests' finder.
            tabStrip.addView(icon("×", "Sekmeyi kapat: " + each.title, () -> controller.close(each.id)));
        }
        tabStrip.addView(icon("+", "Yeni sekme", controller::newTab));

        page.removeAllViews();
        Uri uri = Uri.parse(tab.address());
        String host = "duha".equals(uri.getScheme()) && tab.error == null ? String.valueOf(uri.getHost()) : "";
        if (host.equals("home")) home();
        else if (host.equals("search")) search(uri.getQueryParameter("q"));
        else if (host.equals("settings")) settings();
        else document(tab);
    }

    /**
     * The status line joins the loading notice, each scene warning and the cache note with " · ".
     * For example, a loading tab with one warning W shows "Yükleniyor… · W".
     */
    private void document(BrowserSession.Tab tab) {
        if (tab.error != null) {
            LinearLayout list = list();
            list.addView(text(tab.title, 20, style.ink, true));
            list.addView(text(tab.error, 14, style.muted, false));
            list.addView(button("Yeniden dene", () -> controller.reload(false)));
            // It returns before the status line and the scene, because list() has already added
            // its own scroll view to page.
            return;
        }
        StringBuilder status = new StringBuilder(tab.loading ? "Yükleniyor…" : "");
        if (tab.scene != null) {
            for (int i = 0; i < tab.scene.warnings.length(); i++)
                status.append(status.length() > 0 ? " · " : "").append(tab.scene.warnings.optString(i));
            if (tab.cacheHit) status.append(status.length() > 0 ? " · " : "").append("Önbellekten");
        }
        if (status.length() > 0) {
            TextView line = text(status.toString(), 12, style.muted, false);
            line.setPadding(dp(16), dp(4), dp(16), dp(4));
            page.addView(line);
        }
        // Until the tab has a scene, only the status line is shown.
        if (tab.scene == null) return;
        ScrollView scroll = new ScrollView(this);
        // Links tapped on the canvas go to controller.followLink.
        SceneCanvas canvas = new SceneCanvas(this, tab.scene, controller::followLink);
        scroll.addView(canvas);
        page.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Once laid out, the page is scrolled to the tab's position, then its scrolling is kept.
        canvas.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                                 int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The listener removes itself, so the restore runs once, on the first layout, when
                // the canvas has the height that scrollTo needs.
                view.removeOnLayoutChangeListener(this);
                // scrollY is kept in dp. At density 2, 100 dp scrolls to 200 px, and the listener
                // below stores y divided by density.
                scroll.scrollTo(0, Math.round(tab.scrollY * density()));
                scroll.setOnScrollChangeListener((v, x, y, oldX, oldY) -> tab.scrollY = y / density());
            }
        });
    }

    /**
     * Visit suggestions come first, ordered by the frequent flag. The news panel follows unless
     * the "news" preference is false; it defaults to shown.
     */
    private void home() {
        LinearLayout list = list();
        LinearLayout modes = new LinearLayout(this);
        modes.addView(choice("Son ziyaretler", !frequent, () -> { frequent = false; render(); }));
        modes.addView(choice("Sık ziyaretler", frequent, () -> { frequent = true; render(); }));
        list.addView(modes);
        List<VisitStore.Visit> suggestions = visits.suggestions(frequent);
        if (suggestions.isEmpty()) list.addView(text("Henüz ziyaret yok.", 13, style.muted, false));
        for (VisitStore.Visit visit : suggestions) list.addView(visit(visit, null));
        if (preferences.getBoolean("news", true)) {
            // The panel gets the preferences, and in the tests its hide control turns "news" off.
            // Its callbacks navigate to an article, redraw the screen and show the policy dialog.
            list.addView(new NewsPanel(this, app.news(), style, preferences,
                    article -> controller.navigate(article.url), this::render,
                    () -> DuhaDialogs.show(this, style, "Yayın ilkeleri", NewsPanel.POLICY, "Tamam", false, null)));
        }
    }

    private void search(String query) {
        LinearLayout list = list();
        // A search address with no q parameter searches for the empty string.
        query = query == null ? "" : query;
        list.addView(text("Geçmişte: " + query, 20, style.ink, true));
        List<VisitStore.Visit> entries = visits.entries(query);
        if (entries.isEmpty()) list.addView(text("Eşleşen ziyaret yok.", 13, style.muted, false));
        // Each search row gets a remove control that deletes the visit and redraws. Home rows pass
        // null and get none.
        for (VisitStore.Visit visit : entries) list.addView(visit(visit, () -> { visits.remove(visit); render(); }));
    }

    private void settings() {
        LinearLayout list = list();
        list.addView(text("Ayarlar", 23, style.ink, true));
        list.addView(text("Görünüm", 14, style.muted, true));
        LinearLayout appearances = new LinearLayout(this);
        String appearance = preferences.getString("appearance", "system");
        // i is the stored value and i + 1 its label.
        for (int i = 0; i < APPEARANCES.length; i += 2) {
            String value = APPEARANCES[i];
            appearances.addView(choice(APPEARANCES[i + 1], value.equals(appearance), () -> {
                preferences.edit().putString("appearance", value).apply();
                // recreate() builds a new activity, so UiStyle is made again from the stored
                // appearance. onPause saves the session first, and the non-null state keeps the
                // intent from being opened twice.
                recreate();
            }));
        }
        list.addView(appearances);
        list.addView(text("Vurgu rengi", 14, style.muted, true));
        LinearLayout accents = new LinearLayout(this);
        for (int i = 0; i < ACCENTS.length; i++) {
            int accent = ACCENTS[i];
            // The current accent shows a tick; the others show a single space.
            TextView swatch = button(accent == style.accent ? "✓" : " ", () -> {
                preferences.edit().putInt("accent", accent).apply();
                recreate();
            });
            swatch.setTextColor(Color.WHITE);
            swatch.setMinWidth(dp(44));
            // The ripple replaces the button's surface colour with the swatch's own accent.
            UiStyle.ripple(swatch, accent, dp(22), Color.WHITE);
            swatch.setContentDescription("Vurgu rengi: " + ACCENT_NAMES[i]);
            accents.addView(swatch);
        }
        list.addView(accents);
        list.addView(text("Haberler", 14, style.muted, true));
        LinearLayout news = new LinearLayout(this);
        boolean shown = preferences.getBoolean("news", true);
        // The news toggle only redraws; home reads the preference again on its next render.
        news.addView(choice("Açık", shown, () -> { preferences.edit().putBoolean("news", true).apply(); render(); }));
        news.addView(choice("Kapalı", !shown, () -> { preferences.edit().putBoolean("news", false).apply(); render(); }));
        list.addView(news);
        // History is cleared only in the dialog's confirm callback, which then shows a toast.
        list.addView(button("Geçmişi temizle", () -> DuhaDialogs.show(this, style, "Geçmiş temizlensin mi?",
                "Bu cihazdaki bütün ziyaret kayıtları silinir. Bu işlem geri alınamaz.", "Temizle", true,
                () -> {
                    visits.clear();
                    Toast.makeText(this, "Geçmiş temizlendi", Toast.LENGTH_SHORT).show();
                })));
        // clearCache takes a callback, and the toast is shown from it.
        list.addView(button("Önbelleği temizle", () -> controller.engine.clearCache(
                () -> Toast.makeText(this, "Önbellek temizlendi", Toast.LENGTH_SHORT).show())));
    }

    /**
     * Each visit row has a two-line button, title above address, that opens it. A null remove
     * leaves out the delete icon.
     */
    private View visit(VisitStore.Visit visit, Runnable remove) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = button(visit.title + "\n" + visit.address, () -> controller.navigate(visit.address));
        label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        label.setTextColor(style.ink);
        label.setMaxLines(2);
        label.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (remove != null) row.addView(icon("×", "Ziyareti sil: " + visit.title, remove));
        return row;
    }

    /**
     * Each call adds a new full-height scroll view to page. Callers fill the padded column it
     * returns.
     */
    private LinearLayout list() {
        ScrollView scroll = new ScrollView(this);
        LinearLayout list = vertical();
        list.setPadding(dp(16), dp(12), dp(16), dp(16));
        scroll.addView(list);
        page.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return list;
    }

    private LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(0, dp(6), 0, dp(6));
        if (bold) view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    /**
     * Every control is a focusable TextView at least 44 dp high, using the accent colour on a
     * surface ripple.
     */
    private TextView button(String label, Runnable action) {
        TextView view = text(label, 13, style.accent, true);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(12), dp(8), dp(12), dp(8));
        view.setMinHeight(dp(44));
        UiStyle.ripple(view, style.surface, dp(18), style.accent);
        view.setFocusable(true);
        view.setOnClickListener(ignored -> action.run());
        return view;
    }

    private TextView icon(String symbol, String description, Runnable action) {
        TextView view = button(symbol, action);
        view.setTextSize(18);
        view.setMinWidth(dp(44));
        view.setContentDescription(description);
        return view;
    }

    /**
     * A selected choice gets white text on an accent fill, and setSelected exposes that state to
     * accessibility.
     */
    private TextView choice(String label, boolean selected, Runnable action) {
        TextView view = button(label, action);
        if (selected) {
            view.setTextColor(Color.WHITE);
            UiStyle.ripple(view, style.accent, dp(18), Color.WHITE);
        }
        view.setSelected(selected);
        return view;
    }

    private float density() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * Rounds to whole pixels. For example, 44 at density 2.625 is 115.5, which rounds to 116.
     */
    private int dp(int value) {
        return Math.round(value * density());
    }
}
