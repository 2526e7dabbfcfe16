/*
 * Tests browsing from the main screen: searching on Home, its news reel and set-up notice, the
 * genre grid and the Songs, New and Recents lists, and how each opens a preset screen with a
 * matching title. Most tests start the activity, reach a screen through AppCase helpers and
 * compare adapter contents as strings, so the expected lists follow the order the adapters give.
 * One test rewrites the news file and reloads the settings to see that broken or partial news
 * still leaves the screens usable.
 */
package com.peldadex.performv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldadex.performvk.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class BrowseTest extends AppCase {

    /**
     * Renders each item with String.valueOf, so presets and section headers compare as plain text.
     */
    static List<String> items(Adapter adapter) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(String.valueOf(adapter.getItem(i)));
        }
        return items;
    }

    /**
     * Sets the query without submitting it and idles so the results list rebuilds from the text
     * change.
     */
    private SearchFragment search(String query) {
        SearchFragment home = (SearchFragment) screen();
        home.searchView.setQuery(query, false);
        idle();
        return home;
    }

    @Test
    public void searchListsSectionsAndOpensWhatIsTapped() {
        start();
        SearchFragment home = search("rock");
        // Results come in three groups, each led by a header row: matched presets, related presets
        // and genres, so row 8 is the Rock genre and row 6 is Classic Rock under the related
        // header.
        assertEquals(Arrays.asList("Matched Presets", "Arena Rock", "Classic Rock", "Rockabilly Slap",
                "Matched Related", "Arena Rock", "Classic Rock", "Matched Genre", "Rock"),
                items(home.resultsList.getAdapter()));

        tapRow(R.id.listview_search, 8);
        assertTrue(screen() instanceof GenrePresetsFragment);
        assertEquals("Rock", title());

        // The results are expected back after one back press, so row 6 of the same search is
        // tapped.
        activity.onBackPressed();
        idle();
        tapRow(R.id.listview_search, 6);
        assertEquals("Classic Rock", ((Preset) screen()).presetId);
        assertEquals("Classic Rock", title());
    }

    @Test
    public void starOnAResultTogglesTheFavorite() {
        start();
        SearchFragment home = search("pop");
        // Row 1 is the first preset below the Matched Presets header.
        View star = home.resultsList.getChildAt(1).findViewById(R.id.favoriteButtonSearch);
        star.performClick();
        assertTrue(new FavoritesStore(activity).contains("Pop Star"));
        // A second tap on the same star removes the favorite; each check reads a new store.
        star.performClick();
        assertFalse(new FavoritesStore(activity).contains("Pop Star"));
    }

    @Test
    public void noMatchListsNothingAndClearingShowsTheNews() {
        start();
        SearchFragment home = search("zzz");
        assertEquals(0, home.resultsList.getAdapter().getCount());
        // With a query the list stays visible even when empty; only an empty query hides it and
        // shows the reel.
        assertEquals(View.VISIBLE, home.resultsList.getVisibility());
        search("");
        assertEquals(View.INVISIBLE, home.resultsList.getVisibility());
        assertEquals(View.VISIBLE, home.newsReel.getVisibility());
    }

    @Test
    public void newsReelShowsPagesAndOpensTheActionOfOne() {
        start();
        SearchFragment home = (SearchFragment) screen();
        // The bundled news gives two reel pages.
        assertEquals(2, home.newsReel.getAdapter().getCount());
        ImageView page = (ImageView) home.newsReel.getChildAt(0).findViewById(R.id.imageView);
        assertNotNull(page.getDrawable());

        // A click opens the current page's action in a dialog; confirming it starts an activity
        // with that page's URL.
        home.newsReel.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New presets", shadowOf(dialog).getTitle());
        assertEquals("Read about this month's presets?", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://www.maker.example/news", opened.getDataString());

        // Page 1 opens no dialog, so the latest dialog is still the first one.
        home.newsReel.setCurrentItem(1);
        home.newsReel.performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == dialog);
    }

    @Test
    public void homeAndNewStillShowWhenTheNewsFileIsBrokenOrLacksAnImageName() throws Exception {
        // The file sits in the folder of the installed news version, and reload makes the settings
        // read the changed text.
        File news = new File(app().getNewsPath(app().getNewsVersion()), "News.json");
        // Truncated JSON: the reel and the New list must both come out empty instead of failing.
        Files.write(news.toPath(), "{\"NewsReel\": [".getBytes(StandardCharsets.UTF_8));
        app().settingsManager.reload();
        start();
        assertEquals(0, ((SearchFragment) screen()).newsReel.getAdapter().getCount());
        open(R.id.section_new);
        assertEquals(0, ((ListView) activity.findViewById(R.id.genre_presets_list)).getAdapter().getCount());

        // The second entry has no Image name yet still counts as a page, giving two.
        Files.write(news.toPath(), "{\"NewsReel\": [{\"Image\": \"news_1\"}, {}]}".getBytes(StandardCharsets.UTF_8));
        app().settingsManager.reload();
        open(R.id.section_home);
        assertEquals(2, ((SearchFragment) screen()).newsReel.getAdapter().getCount());
    }

    @Test
    public void setUpNoticeShowsOnTheFirstLaunchOnly() {
        start();
        // A fresh install shows UpdateWarningDialog; closing it starts an activity whose URI
        // contains /set-up/.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice instanceof UpdateWarningDialog);
        assertTrue(notice.isShowing());
        notice.findViewById(R.id.CloseButton).performClick();
        assertFalse(notice.isShowing());
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("/set-up/"));

        // A second start shows no new dialog, so the latest one is still the closed notice.
        start();
        assertTrue(ShadowDialog.getLatestDialog() == notice);
    }

    @Test
    public void actionBarShowsEachScreensItemsAgainAfterAScreenWithNone() {
        start();
        // Genres has no search view; returning Home must bring it back into view.
        open(R.id.section_genres);
        open(R.id.section_home);
        assertTrue(((SearchFragment) screen()).searchView.isShown());

        // Grid position 1 is the Rock genre, as genresOpenTheirSortedPresets checks.
        open(R.id.section_genres);
        ((GridView) activity.findViewById(R.id.gridview)).performItemClick(null, 1, 1);
        idle();
        tapRow(R.id.genre_presets_list, 0);
        ArrayList<View> favoriteItems = new ArrayList<View>();
        // Finds the Favorite action by content description to check that the preset screen shows
        // exactly one and that it is visible.
        activity.getWindow().getDecorView().findViewsWithText(favoriteItems, "Favorite",
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, favoriteItems.size());
        assertTrue(favoriteItems.get(0).isShown());
    }

    @Test
    public void genresOpenTheirSortedPresets() {
        start();
        open(R.id.section_genres);
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        assertEquals(14, grid.getAdapter().getCount());
        // Asking for position 1 with position 0's view as the convertView checks that a recycled
        // cell gets its label rewritten.
        View recycled = grid.getAdapter().getView(0, null, grid);
        TextView label = (TextView) grid.getAdapter().getView(1, recycled, grid).findViewById(R.id.grid_text);
        assertEquals("Rock", label.getText().toString());
        grid.performItemClick(null, 1, 1);
        idle();
        assertEquals("Rock", title());
        ListView list = (ListView) activity.findViewById(R.id.genre_presets_list);
        // The genre's presets come sorted by name.
        assertEquals(Arrays.asList("Arena Rock", "Classic Rock", "Hardrock Shout"), items(list.getAdapter()));
        tapRow(R.id.genre_presets_list, 2);
        assertEquals("Hardrock Shout", ((Preset) screen()).presetId);
        // Two back presses go from the preset to the genre list and then to the grid.
        activity.onBackPressed();
        idle();
        activity.onBackPressed();
        idle();
        assertTrue(screen() instanceof GenreFragment);
    }

    @Test
    public void songsListTheSongPresets() {
        start();
        open(R.id.section_songs);
        assertEquals("Songs", title());
        ListView list = (ListView) activity.findViewById(R.id.genre_presets_list);
        // Names and order come from the bundled data.
        assertEquals(Arrays.asList("Arena Rock", "Country Road"), items(list.getAdapter()));
        tapRow(R.id.genre_presets_list, 1);
        assertEquals("Country Road", ((Preset) screen()).presetId);
    }

    @Test
    public void newListsTheNewsNewPresets() {
        start();
        open(R.id.section_new);
        assertEquals("New Presets", title());
        ListView list = (ListView) activity.findViewById(R.id.genre_presets_list);
        // Order follows the New entry of the bundled news file.
        assertEquals(Arrays.asList("Robot Voice", "Pop Star"), items(list.getAdapter()));
        tapRow(R.id.genre_presets_list, 0);
        assertEquals("Robot Voice", ((Preset) screen()).presetId);
    }

    @Test
    public void recentsListSentPresetsNewestFirst() {
        start();
        // Sending needs the installed SYX files, so the test waits for the first-start install.
        awaitSyx();
        app().sendPreset("Pop Star");
        app().sendPreset("Arena Rock");
        open(R.id.section_recents);
        assertEquals("Recents", title());
        ListView list = (ListView) activity.findViewById(R.id.genre_presets_list);
        // The last preset sent is listed first.
        assertEquals(Arrays.asList("Arena Rock", "Pop Star"), items(list.getAdapter()));

        // The star on a Recents row adds that preset to favorites.
        list.getChildAt(1).findViewById(R.id.favoriteButton).performClick();
        assertTrue(new FavoritesStore(activity).contains("Pop Star"));

        tapRow(R.id.genre_presets_list, 1);
        assertEquals("Pop Star", ((Preset) screen()).presetId);
    }
}
