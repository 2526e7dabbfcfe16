/*
 * Tests the Favorites screen: listing newest first, opening a preset, deleting checked rows in
 * edit mode and reordering by dragging a row's handle. Favorites are added through FavoritesStore
 * before the activity starts, and checks read the adapter's preset list or a fresh store so the
 * stored order is compared too.
 */
package com.peldadex.performv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.peldadex.performvk.R;

import java.util.Arrays;

import org.junit.Test;

public class FavoritesTest extends AppCase {

    private ListView list() {
        return (ListView) activity.findViewById(R.id.favorites_preset_list);
    }

    private java.util.List<String> shown() {
        return ((FavoritesAdapter) list().getAdapter()).presets;
    }

    private void favor(String... names) {
        FavoritesStore store = new FavoritesStore(app());
        for (String name : names) {
            store.add(app(), name);
        }
    }

    private void touch(int action, View row) {
        View handle = row.findViewById(R.id.fav_cell_imageview);
        // Aims at the centre of the handle in list coordinates, where TouchInterceptor checks for
        // the press.
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Each event goes to the list itself, so its intercept logic sees the press before any row
        // does.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        list().dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void favoritesListNewestFirstAndOpenATappedPreset() {
        favor("Pop Star", "Arena Rock");
        start();
        open(R.id.section_favorites);
        assertEquals("Favorites", title());
        // Pop Star was added before Arena Rock, so newest first puts Arena Rock on top.
        assertEquals(Arrays.asList("Arena Rock", "Pop Star"), shown());
        tapRow(R.id.favorites_preset_list, 1);
        assertEquals("Pop Star", ((Preset) screen()).presetId);
    }

    @Test
    public void editModeDeletesTheCheckedRowsOnTheSecondTap() {
        favor("Pop Star", "Arena Rock", "Country Road");
        start();
        open(R.id.section_favorites);
        // The first tap on the edit item enters edit mode; the second applies the checked
        // deletions.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.favorites_edit_menu_item));
        idle();
        // Shown order is Country Road, Arena Rock, Pop Star, so row 1 checks Arena Rock for
        // deletion.
        list().getChildAt(1).findViewById(R.id.delete_button).performClick();
        shadowOf(activity).clickMenuItem(R.id.favorites_edit_menu_item);
        idle();
        assertEquals(Arrays.asList("Country Road", "Pop Star"), shown());
        assertEquals(Arrays.asList("Country Road", "Pop Star"), new FavoritesStore(app()).getFavorites());
    }

    @Test
    public void draggingARowByItsHandleReordersAndTheOrderIsKept() {
        favor("Pop Star", "Arena Rock", "Country Road");
        start();
        open(R.id.section_favorites);
        shadowOf(activity).clickMenuItem(R.id.favorites_edit_menu_item);
        idle();
        // Shown order is Country Road, Arena Rock, Pop Star; dragging row 0 onto row 2 gives Arena
        // Rock, Pop Star, Country Road.
        touch(MotionEvent.ACTION_DOWN, list().getChildAt(0));
        touch(MotionEvent.ACTION_MOVE, list().getChildAt(1));
        touch(MotionEvent.ACTION_UP, list().getChildAt(2));
        idle();
        assertEquals(Arrays.asList("Arena Rock", "Pop Star", "Country Road"), shown());

        // A second start reads the stored order back.
        start();
        open(R.id.section_favorites);
        assertEquals(Arrays.asList("Arena Rock", "Pop Star", "Country Road"), shown());
    }
}
