/*
 * Checks the rules that RecentsStore and FavoritesStore keep, reading through fresh instances so
 * each assert sees stored values.
 */
package com.peldadex.performv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class StoreRulesTest extends AppCase {

    @Test
    public void recentsKeepFiftyOneNewestFirstAndSkipARepeatOfTheLatest() {
        RecentsStore recents = new RecentsStore(app());
        for (int i = 0; i < 60; i++) {
            recents.addRecent(app(), i % 2 == 0 ? "Pop Star" : "Arena Rock");
        }
        // The loop ended on i = 59 with Arena Rock, so this repeat of the latest is skipped. The
        // 60 loop entries plus Country Road make 61, cut to the 51 newest, led by Country Road,
        // Arena Rock and Pop Star.
        recents.addRecent(app(), "Arena Rock");
        recents.addRecent(app(), "Country Road");
        assertEquals(51, new RecentsStore(app()).getRecents().size());
        assertEquals(Arrays.asList("Country Road", "Arena Rock", "Pop Star"), new RecentsStore(app()).getRecents().subList(0, 3));
    }

    @Test
    public void storesDropPresetsThatNoLongerExist() {
        // Both lists are stored as JSON arrays under these keys. Gone names no known preset, so
        // both stores drop it and keep the others in order.
        app().getSharedPreferences("RecentsPreferences", 0).edit().putString("Recent", "[\"Gone\",\"Pop Star\"]").commit();
        app().getSharedPreferences("FavoritesPreferences", 0).edit().putString("Favorite", "[\"Pop Star\",\"Gone\"]").commit();
        assertEquals(Arrays.asList("Pop Star"), new RecentsStore(app()).getRecents());
        assertEquals(Arrays.asList("Pop Star"), new FavoritesStore(app()).getFavorites());
        assertFalse(new FavoritesStore(app()).contains("Gone"));
    }
}
