/*
 * Checks the limits that BrowserSession, BrowserController and VisitStore keep. Restored session
 * JSON outside the limits is clamped or thrown away for a single home tab, closing tabs keeps a
 * selection, background scenes are dropped past three tabs, and visit history is capped, truncated
 * and ignores records made before a clear.
 */
package com.torrorel.browser;

import static org.junit.Assert.*;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The limits that tabs, the session and the history rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Builds saved-session JSON: the given number of tabs, each with that many copies of one
     * address, position 7, the given scroll, and selected set to 1.
     */
    private static String saved(int tabs, int entries, String address, Object scroll) throws Exception {
        JSONArray values = new JSONArray();
        for (int tab = 0; tab < tabs; tab++) {
            JSONArray history = new JSONArray();
            for (int entry = 0; entry < entries; entry++) history.put(address);
            values.put(new JSONObject().put("history", history).put("position", 7).put("scroll", scroll));
        }
        return new JSONObject().put("tabs", values).put("selected", 1).toString();
    }

    @Test
    public void restoreKeepsOnlyStateWithinItsLimits() throws Exception {
        // Position 7 in a three-entry history becomes 2, the last index, and an infinite scroll
        // becomes 0.
        BrowserSession restored = BrowserSession.restore(saved(2, 3, "duha://welcome", "Infinity"));
        assertEquals(2, restored.tabs.size());
        assertSame(restored.tabs.get(1), restored.current());
        assertEquals(2, restored.current().position);
        assertEquals(0, restored.current().scrollY, 0);
        // A scroll of 1e9 is cut to 200,000.
        assertEquals(200_000, BrowserSession.restore(saved(1, 1, "duha://welcome", 1e9)).current().scrollY, 0);
        // 18 + 8175 gives an 8,193-character address.
        String tooLong = "https://localhost/" + "a".repeat(8175);
        for (String state : new String[] {saved(25, 1, "duha://welcome", 0), saved(1, 101, "duha://welcome", 0),
                saved(1, 1, tooLong, 0), "{\"tabs\":[{\"history\":[\"duha://welcome\"]}]}"}) {
            restored = BrowserSession.restore(state);
            assertEquals(1, restored.tabs.size());
            assertEquals(1, restored.current().history.size());
            assertEquals("duha://home", restored.current().address());
        }
    }

    @Test
    public void closingTheLastOrABackgroundTabKeepsASelection() {
        BrowserSession session = new BrowserSession();
        BrowserSession.Tab first = session.current();
        session.newTab();
        BrowserSession.Tab second = session.current();
        session.newTab();
        // Closing the selected newest tab selects the one before it, and closing a background tab
        // keeps the selection.
        session.close(session.current().id);
        assertSame(second, session.current());
        session.close(first.id);
        assertSame(second, session.current());
        // With one tab left, a move by 1 still leaves it at index 0.
        session.move(second.id, 1);
        assertSame(second, session.tabs.get(0));
    }

    @Test
    public void backgroundScenesAreTrimmedPastThreeTabs() {
        BrowserController controller = Duha.controller();
        Duha.open(controller, "duha://welcome");
        for (int tab = 1; tab < 4; tab++) {
            controller.newTab();
            Duha.open(controller, "duha://engine");
        }
        // Of four tabs, only the oldest loses its scene; the three newest keep theirs.
        assertNull(controller.session.tabs.get(0).scene);
        for (int tab = 1; tab < 4; tab++) assertNotNull(controller.session.tabs.get(tab).scene);
    }

    @Test
    public void historyKeepsItsCapsAndIgnoresStaleRecords() {
        android.content.SharedPreferences preferences = Duha.app().getSharedPreferences("duha", Context.MODE_PRIVATE);
        VisitStore visits = new VisitStore(preferences);
        // Records 1005 visits with 300-character titles, each passing the current revision so none
        // counts as stale.
        for (int visit = 0; visit < 1005; visit++) visits.record("duha://welcome/" + visit, "t".repeat(300), visits.revision);
        // Every record matches "welcome", yet a query returns at most 200.
        assertEquals(200, visits.entries("welcome").size());
        VisitStore stored = new VisitStore(preferences);
        assertEquals("duha://welcome/1004", stored.entries("").get(0).address);
        // A new store reads the saved list back newest first, with titles cut to 250 characters.
        assertEquals(250, stored.entries("").get(0).title.length());
        // The oldest visit is gone and the sixth remains, so the stored list drops entries from
        // its old end.
        assertTrue(stored.entries("welcome/0").isEmpty());
        assertTrue(stored.entries("welcome/5").stream().anyMatch(visit -> visit.address.equals("duha://welcome/5")));
        // The revision from before clear() marks the record as stale, so it is dropped and is
        // absent even after a reload.
        int stale = stored.revision;
        stored.clear();
        stored.record("duha://engine", "Duha motoru", stale);
        assertTrue(stored.entries("").isEmpty());
        assertTrue(new VisitStore(preferences).entries("").isEmpty());
    }
}
