/*
 * Keeps visit history newest-first in memory. It is loaded once from the "visits" JSON string and
 * rewritten whole after each change. Loading keeps at most 1000 entries, skips over-long fields,
 * and drops everything on any parse error. Callers pass a captured revision to record(). Because
 * clear() and remove() bump revision, a record started before them is ignored.
 */
package com.torrorel.browser;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Ziyaret geçmişini SharedPreferences içinde JSON olarak saklar.
final class VisitStore {
    static final class Visit {
        final String address, title;
        final long time;
        Visit(String address, String title, long time) { this.address = address; this.title = title; this.time = time; }
    }

    private final SharedPreferences storage;
    private final ArrayList<Visit> visits = new ArrayList<>();
    // Temizleme ve silmede artar; eski sürüme ait kayıt istekleri yok sayılır.
    int revision;

    VisitStore(SharedPreferences storage) {
        this.storage = storage;
        try {
            String encoded = storage.getString("visits", "[]");
            // A stored string over 1,048,576 characters is ignored, and history starts empty.
            if (encoded.length() > 1_048_576) return;
            JSONArray stored = new JSONArray(encoded);
            for (int index = 0; index < Math.min(stored.length(), 1000); index++) {
                JSONObject visit = stored.getJSONObject(index);
                String address = visit.getString("address"), title = visit.getString("title");
                if (address.length() <= 8192 && title.length() <= 250)
                    visits.add(new Visit(address, title, visit.getLong("time")));
            }
        } catch (Exception ignored) { visits.clear(); }
    }

    void record(String address, String title, int revision) {
        // An over-long address drops the visit, whereas an over-long title is truncated to 250.
        if (revision != this.revision || address.length() > 8192) return;
        visits.add(0, new Visit(address, title.substring(0, Math.min(title.length(), 250)), System.currentTimeMillis()));
        while (visits.size() > 1000) visits.remove(visits.size() - 1);
        persist();
    }

    List<Visit> suggestions(boolean frequent) {
        // The list is newest-first, so putIfAbsent keeps each address's newest visit, and
        // insertion order is recency order.
        LinkedHashMap<String, Visit> recent = new LinkedHashMap<>();
        Map<String, Integer> counts = new HashMap<>();
        for (Visit visit : visits) {
            recent.putIfAbsent(visit.address, visit);
            counts.put(visit.address, counts.getOrDefault(visit.address, 0) + 1);
        }
        ArrayList<Visit> result = new ArrayList<>(recent.values());
        // Orders by visit count descending, then newer first. An address seen 3 times outranks a
        // newer one seen once.
        if (frequent) result.sort((a, b) -> {
            int byCount = Integer.compare(counts.get(b.address), counts.get(a.address));
            return byCount != 0 ? byCount : Long.compare(b.time, a.time);
        });
        // Copies the at most 8 results so callers do not hold a view into result.
        return new ArrayList<>(result.subList(0, Math.min(8, result.size())));
    }

    void clear() { revision++; visits.clear(); persist(); }

    List<Visit> entries(String query) {
        // An empty query matches every visit, up to the 200 cap.
        String needle = query.toLowerCase(Locale.ROOT);
        List<Visit> result = new ArrayList<>();
        for (Visit visit : visits) {
            if ((visit.title + " " + visit.address).toLowerCase(Locale.ROOT).contains(needle)) {
                result.add(visit); if (result.size() == 200) break;
            }
        }
        return result;
    }

    /**
     * Visit does not override equals, so only the same instance taken from this store is removed.
     */
    void remove(Visit visit) { revision++; visits.remove(visit); persist(); }

    private void persist() {
        JSONArray stored = new JSONArray();
        try {
            // The estimate starts at 2 for the brackets and adds 1 per separator. Entries past
            // 900,000 characters stay in memory but are not saved.
            int estimated = 2;
            for (Visit visit : visits) {
                JSONObject item = new JSONObject().put("address", visit.address).put("title", visit.title)
                        .put("time", visit.time);
                estimated += item.toString().length() + 1;
                if (estimated > 900_000) break;
                stored.put(item);
            }
        } catch (Exception ignored) { return; }
        storage.edit().putString("visits", stored.toString()).apply();
    }
}
