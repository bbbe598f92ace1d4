/*
 * Builds a scrolling news feed from a NewsStore catalog, narrowed by a category chip row, a region
 * popup and a set of dismissed article ids, all three kept in SharedPreferences. render() throws
 * away and rebuilds every child view, so each control that changes a preference just writes it and
 * calls render() again. While attached to a window the panel observes the store with render and
 * asks for an unforced refresh; the store calls observers on the main thread when a fetch ends.
 * Opening an article, hiding the panel and showing the policy are left to callbacks passed in by
 * the caller.
 */
package com.torrorel.browser;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

final class NewsPanel extends LinearLayout {
    static final String POLICY = "Bilgilendirici ve kaynaklı içerikler seçilir. Cinsel içerik, insanları nesneleştiren anlatım ve şiddet görüntüleri yayımlanmaz. Yalnızca incelenmiş, kaynağı belirtilen görseller kullanılır. Dış sitelerden otomatik görsel veya reklam alınmaz. Seçki incelemeyle güncellenir; otomatik filtreler hatasız kabul edilmez. Bölge seçimi cihazında kalır.";

    private final NewsStore store;
    private final UiStyle style;
    private final SharedPreferences preferences;
    private final Consumer<NewsStore.Article> open;
    private final Runnable onHide;
    private final Runnable showPolicy;
    /**
     * Kept as one field so the very same Runnable reaches observe and removeObserver; method
     * references compare by identity, so a new this::render at detach would not match the one
     * stored in the listener set.
     */
    private final Runnable refresh = this::render;

    NewsPanel(Context context, NewsStore store, UiStyle style, SharedPreferences preferences,
              Consumer<NewsStore.Article> open, Runnable onHide, Runnable showPolicy) {
        super(context);
        this.store = store;
        this.style = style;
        this.preferences = preferences;
        this.open = open;
        this.onHide = onHide;
        this.showPolicy = showPolicy;
        setOrientation(VERTICAL);
        setPadding(0, dp(30), 0, dp(18));
        // Rendered at once so the bundled catalog is visible before the panel is attached and any
        // fetch completes.
        render();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering before refresh ensures the completion callback of the fetch started on the
        // next line reaches this panel.
        store.observe(refresh);
        store.refresh(false);
    }

    @Override protected void onDetachedFromWindow() {
        // Unregistered so a detached panel is no longer rebuilt and the store's listener set stops
        // referencing it.
        store.removeObserver(refresh);
        super.onDetachedFromWindow();
    }

    private int dp(int value) {
        // Converts density-independent pixels to pixels with rounding, e.g. dp(30) at density 2.75
        // gives 82.5, rounded to 83.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        // The single-argument setTextSize takes scaled pixels, so sizes follow the user's font
        // scale.
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    /**
     * Pill-shaped accent label with a 44dp minimum height and focus support, so it works as a
     * touch target and with keyboard or D-pad navigation.
     */
    private TextView button(String label, Runnable action) {
        TextView view = text(label, 12, style.accent, true);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(12), dp(10), dp(12), dp(10));
        view.setMinHeight(dp(44));
        UiStyle.ripple(view, style.surface, dp(22), style.accent);
        view.setOnClickListener(v -> action.run());
        view.setFocusable(true);
        return view;
    }

    private void gap(int height) {
        // A 1px-wide empty view whose height in dp acts as vertical spacing in this vertical
        // layout.
        addView(new View(getContext()), new LayoutParams(1, dp(height)));
    }

    private void render() {
        // Each call rebuilds the whole tree, so view references from a previous render are never
        // reused.
        removeAllViews();
        addView(text("DUHA KEŞFET", 10, style.accent, true));
        gap(8);
        LinearLayout heading = new LinearLayout(getContext());
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.addView(text("Dünyadan, merakına.", 23, style.ink, true),
                new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView hide = button("×", () -> {
            // The preference is written before onHide runs so the hidden state outlives this
            // panel.
            preferences.edit().putBoolean("news", false).apply();
            onHide.run();
        });
        hide.setContentDescription("Haberleri gizle");
        heading.addView(hide);
        addView(heading);
        TextView subtitle = text("Bilgilendirici, kaynaklı ve incelenmiş haber seçkisi.", 12, style.muted, false);
        subtitle.setPadding(0, dp(6), 0, dp(16));
        addView(subtitle);

        // "Tümü" is the sentinel for all categories; it is also inserted as the first chip so it
        // can be reselected.
        String category = preferences.getString("newsCategory", "Tümü");
        HorizontalScrollView topics = new HorizontalScrollView(getContext());
        topics.setHorizontalScrollBarEnabled(false);
        LinearLayout chips = new LinearLayout(getContext());
        ArrayList<String> categories = new ArrayList<>();
        categories.add("Tümü");
        categories.addAll(Arrays.asList(NewsStore.CATEGORIES));
        for (String value : categories) {
            TextView chip = button(value, () -> {
                preferences.edit().putString("newsCategory", value).apply();
                render();
            });
            // The selected chip is restyled with white text on an accent fill; the second ripple
            // call replaces the background set in button().
            if (category.equals(value)) {
                chip.setTextColor(Color.WHITE);
                UiStyle.ripple(chip, style.accent, dp(22), Color.WHITE);
            }
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.rightMargin = dp(6);
            chips.addView(chip, params);
        }
        topics.addView(chips);
        addView(topics);
        gap(10);

        LinearLayout filters = new LinearLayout(getContext());
        // The label is found by scanning articles for the stored region code; the last match wins,
        // and for "ALL" or a code missing from the current catalog the default label stays.
        String region = preferences.getString("newsRegion", "ALL");
        String regionName = "Dünya · Tümü";
        if (store.catalog != null) for (NewsStore.Article article : store.catalog.articles) {
            if (region.equals(article.region)) regionName = article.regionName;
        }
        // The click action needs the button itself as the popup anchor, so a placeholder runnable
        // is given and the listener is replaced once the variable exists.
        TextView country = button(regionName + " ▾", () -> { });
        country.setOnClickListener(v -> showRegions(country));
        filters.addView(country, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // Label and enabled state reflect store.checking at this render; a click forces a refresh
        // past the hourly throttle and re-renders to show the busy label, and the store's
        // completion callback renders again.
        TextView reload = button(store.checking ? "Yenileniyor…" : "↻  Yenile", () -> {
            store.refresh(true);
            render();
        });
        reload.setEnabled(!store.checking);
        LayoutParams rp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rp.leftMargin = dp(8);
        filters.addView(reload, rp);
        addView(filters);
        gap(16);

        Set<String> hidden = preferences.getStringSet("hiddenNews", Collections.emptySet());
        int shown = 0;
        if (store.catalog != null) for (NewsStore.Article article : store.catalog.articles) {
            // An article is skipped when a specific category is chosen and differs, when a
            // specific region is chosen and differs, or when its id was dismissed; e.g. category
            // "Bilim" with region "ALL" shows every undismissed Bilim article.
            if ((!category.equals("Tümü") && !category.equals(article.category))
                    || (!region.equals("ALL") && !region.equals(article.region)) || hidden.contains(article.id)) continue;
            shown++;
            LinearLayout card = new LinearLayout(getContext());
            card.setOrientation(VERTICAL);
            card.setBackground(UiStyle.rounded(style.surface, dp(22)));
            // Clipping to the outline makes the full-width photo follow the card's rounded
            // corners.
            card.setClipToOutline(true);
            if (article.photo != null) {
                ImageView imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setBackgroundColor(style.line);
                card.addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, dp(210)));
                imageView.setOnClickListener(v -> open.accept(article));
                // The image view is handed to the store's NewsImages together with the photo
                // entry, which fills it in.
                store.images.load(article.photo, imageView);
            }
            LinearLayout content = new LinearLayout(getContext());
            content.setOrientation(VERTICAL);
            content.setPadding(dp(18), dp(12), dp(18), dp(16));
            card.addView(content);
            LinearLayout meta = new LinearLayout(getContext());
            meta.setGravity(Gravity.CENTER_VERTICAL);
            // Uppercasing with the Turkish locale maps i to İ, so "Eğitim" becomes "EĞİTİM" rather
            // than a dotless-I form.
            meta.addView(text(article.symbol() + "  " + article.category.toUpperCase(Locale.forLanguageTag("tr")) + " · " + article.regionName, 10, style.accent, true), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            TextView dismiss = button("×", () -> {
                // A copy is made because the set returned by getStringSet must not be modified in
                // place.
                Set<String> updated = new HashSet<>(preferences.getStringSet("hiddenNews", Collections.emptySet()));
                // Caps the stored ids: once 256 are held the set is emptied before adding, leaving
                // just the new id and letting earlier dismissed articles reappear.
                if (updated.size() >= 256) updated.clear();
                updated.add(article.id);
                preferences.edit().putStringSet("hiddenNews", updated).apply();
                render();
            });
            dismiss.setContentDescription("Haberi gizle: " + article.title);
            meta.addView(dismiss);
            content.addView(meta);
            LinearLayout main = new LinearLayout(getContext());
            main.setOrientation(VERTICAL);
            TextView title = text(article.title, 21, style.ink, true);
            title.setPadding(0, dp(3), 0, dp(12));
            title.setLineSpacing(dp(2), 1);
            main.addView(title);
            TextView summary = text(article.summary, 13, style.muted, false);
            // Summaries stop at two lines with an ellipsis; the full article is reached through
            // the open callback.
            summary.setMaxLines(2);
            summary.setEllipsize(TextUtils.TruncateAt.END);
            summary.setLineSpacing(dp(3), 1);
            main.addView(summary);
            UiStyle.ripple(main, style.surface, dp(8), style.accent);
            main.setFocusable(true);
            main.setOnClickListener(v -> open.accept(article));
            main.setContentDescription(article.title + ", " + article.source);
            content.addView(main);
            LinearLayout details = new LinearLayout(getContext());
            details.setGravity(Gravity.CENTER_VERTICAL);
            details.setPadding(0, dp(14), 0, 0);
            TextView source = text(article.source + " · " + article.publishedAt, 11, style.muted, true);
            details.addView(source, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            TextView share = button("Paylaş", () -> {
                Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, article.title + "\n" + article.url);
                // Without any app able to handle the chooser, a short toast replaces the crash the
                // exception would cause.
                try {
                    getContext().startActivity(Intent.createChooser(intent, "Haberi paylaş"));
                } catch (ActivityNotFoundException ignored) {
                    Toast.makeText(getContext(), "Paylaşım uygulaması bulunamadı", Toast.LENGTH_SHORT).show();
                }
            });
            share.setContentDescription("Haberi paylaş: " + article.title);
            details.addView(share);
            content.addView(details);
            if (article.photo != null) {
                TextView credit = text("Fotoğraf: " + article.photo.credit, 9, style.muted, false);
                credit.setPadding(0, dp(8), 0, 0);
                content.addView(credit);
            }
            addView(card);
            gap(14);
        }

        // Empty state also covers a null catalog; the reset button clears region, category and the
        // whole dismissed set before re-rendering.
        if (shown == 0) {
            addView(text("Bu seçimde henüz haber yok.", 14, style.muted, false));
            gap(12);
            addView(button("Tüm seçkiyi göster", () -> {
                preferences.edit().putString("newsRegion", "ALL")
                        .putString("newsCategory", "Tümü").remove("hiddenNews").apply();
                render();
            }));
        }
        gap(8);
        // Footer shows the catalog date, or a dash when none loaded, followed by the store's
        // current status message.
        addView(text("Seçki: " + (store.catalog == null ? "—" : store.catalog.updatedAt)
                + "\n" + store.message, 10, style.muted, false));
        gap(10);
        addView(button("Yayın ilkeleri", showPolicy));
    }

    private void showRegions(View anchor) {
        // Insertion order keeps "ALL" first and regions in catalog order; repeated region codes
        // keep their first position while a later regionName overwrites the label.
        LinkedHashMap<String, String> regions = new LinkedHashMap<>();
        regions.put("ALL", "Dünya · Tümü");
        if (store.catalog != null) for (NewsStore.Article article : store.catalog.articles) {
            regions.put(article.region, article.regionName);
        }
        LinearLayout menu = new LinearLayout(getContext());
        menu.setOrientation(VERTICAL);
        menu.setPadding(dp(8), dp(8), dp(8), dp(8));
        menu.setBackground(UiStyle.rounded(style.surface, dp(16)));
        // The focusable popup takes touches and back presses; a background drawable is set so
        // touches outside it dismiss it.
        PopupWindow popup = new PopupWindow(menu, dp(210), LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setElevation(dp(12));
        popup.setOutsideTouchable(true);
        for (Map.Entry<String, String> entry : regions.entrySet()) {
            // Each entry stores its region code, closes the popup and re-renders with the new
            // filter.
            menu.addView(button(entry.getValue(), () -> {
                preferences.edit().putString("newsRegion", entry.getKey()).apply();
                popup.dismiss();
                render();
            }));
        }
        // Opens just below the region button, offset by 5dp.
        popup.showAsDropDown(anchor, 0, dp(5));
    }
}
