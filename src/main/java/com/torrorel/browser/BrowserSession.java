/*
 * Holds the open tabs, the id of the selected tab and each tab's history, and converts them to and
 * from JSON. Tabs are identified by random UUID strings. current() falls back to the first tab
 * when the selected id is missing, and construction, close and restore all leave at least one tab.
 * restore checks tab count, history length and address length, and returns a fresh one-tab session
 * when a check or the parsing fails. normalize turns typed input into an address.
 */
package com.torrorel.browser;

import android.net.Uri;

final class BrowserSession {
    static final int MAX_TABS = 24;
    final java.util.ArrayList<Tab> tabs = new java.util.ArrayList<>();
    /**
     * The id of the selected tab, not an index, so moving tabs does not change the selection.
     */
    String selected;
    BrowserSession() { newTab(); }
    Tab current() {
        for (Tab tab : tabs) if (tab.id.equals(selected)) return tab;
        return tabs.get(0);
    }
    boolean newTab() {
        if (tabs.size() >= MAX_TABS) return false;
        Tab tab = new Tab(); tabs.add(tab); selected = tab.id; return true;
    }
    void select(String id) {
        for (Tab tab : tabs) if (tab.id.equals(id)) { selected = id; return; }
    }
    void close(String id) {
        int removed = -1;
        // Tab ids are UUIDs, so at most one index is expected to match.
        for (int i = 0; i < tabs.size(); i++) if (tabs.get(i).id.equals(id)) removed = i;
        if (removed < 0) return;
        tabs.remove(removed);
        if (tabs.isEmpty()) newTab();
        else if (selected.equals(id))
            selected = tabs.get(Math.min(removed, tabs.size() - 1)).id;
    }
    void move(String id, int index) {
        Tab moved = null;
        for (Tab tab : tabs) if (tab.id.equals(id)) moved = tab;
        // index is checked against the size before removal, so index size-1 places the tab at the
        // end.
        if (moved == null || index < 0 || index >= tabs.size()) return;
        tabs.remove(moved); tabs.add(index, moved);
    }

    static String normalize(String input) {
        input = input.trim();
        if (input.isEmpty()) return "duha://home";
        Uri uri = Uri.parse(input);
        if (uri.getScheme() != null) return input;
        if (input.contains(".") && !input.contains(" ")) return "https://" + input;
        return "duha://search?q=" + Uri.encode(input);
    }

    /**
     * Returns "" if JSON building fails. The selection is saved as an index because restored tabs
     * get new ids.
     */
    String save() {
        try {
            org.json.JSONArray values = new org.json.JSONArray();
            for (Tab tab : tabs) {
                values.put(new org.json.JSONObject()
                    .put("history", new org.json.JSONArray(tab.history))
                    .put("position", tab.position).put("scroll", tab.scrollY));
            }
            return new org.json.JSONObject().put("tabs", values)
                .put("selected", tabs.indexOf(current())).toString();
        } catch (Exception ignored) { return ""; }
    }

    static BrowserSession restore(String saved) {
        BrowserSession restored = new BrowserSession();
        try {
            org.json.JSONObject root = new org.json.JSONObject(saved);
            org.json.JSONArray values = root.getJSONArray("tabs");
            // An out-of-range tab count keeps the default one-tab session.
            if (values.length() < 1 || values.length() > MAX_TABS) return restored;
            java.util.ArrayList<Tab> restoredTabs = new java.util.ArrayList<>();
            for (int i = 0; i < values.length(); i++) {
                org.json.JSONObject value = values.getJSONObject(i);
                org.json.JSONArray history = value.getJSONArray("history");
                // A single bad history discards the whole saved session, not just that tab.
                if (history.length() < 1 || history.length() > 100) return new BrowserSession();
                Tab tab = new Tab(); tab.history.clear();
                for (int p = 0; p < history.length(); p++) {
                    String address = history.getString(p);
                    if (address.length() > 8192) return new BrowserSession();
                    tab.history.add(address);
                }
                tab.position = Math.max(0, Math.min(history.length() - 1, value.getInt("position")));
                double scroll = value.optDouble("scroll", 0);
                // Scroll is clamped to 0..200000, and a NaN or infinite value becomes 0.
                tab.scrollY = Double.isFinite(scroll)
                    ? (float) Math.max(0, Math.min(200_000, scroll)) : 0;
                restoredTabs.add(tab);
            }
            restored.tabs.clear(); restored.tabs.addAll(restoredTabs);
            restored.selected = restored.tabs.get(
                Math.max(0, Math.min(restoredTabs.size() - 1, root.optInt("selected", 0)))).id;
        } catch (Exception ignored) {}
        return restored;
    }

    static final class Tab {
        final String id = java.util.UUID.randomUUID().toString();
        final java.util.ArrayList<String> history = new java.util.ArrayList<>();
        /**
         * generation invalidates outstanding engine callbacks; renderedWidth is the width of the
         * last load started.
         */
        int position; int generation, renderedWidth;
        String title = "Yeni sekme"; PageScene scene; boolean loading, cacheHit;
        String error; float scrollY;
        Tab() { history.add("duha://home"); }
        String address() { return history.get(position); }
        void visit(String address) {
            // Visiting the current address is a no-op. Otherwise the forward entries after
            // position are dropped first.
            if (address.equals(address())) return;
            while (history.size() > position + 1) history.remove(history.size() - 1);
            history.add(address);
            // History is capped at 100 entries by dropping the oldest, and position then points at
            // the new last entry.
            if (history.size() > 100) history.remove(0);
            position = history.size() - 1; scrollY = 0;
        }
    }
}
