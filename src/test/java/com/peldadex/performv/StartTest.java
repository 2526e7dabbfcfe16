/*
 * Starts MainActivity on its own, without the shared test base. It walks from home to the Genre
 * section, into a genre's presets and back out, checking the fragment in the main layout and the
 * action bar title at each step. The main looper is idled after each action so fragment
 * transactions finish before the checks.
 */
package com.peldadex.performv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;

import com.peldadex.performvk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsHomeAndSectionsNavigateBack() {
        // setup() takes the activity through create, start, resume and visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_mainLayout) instanceof SearchFragment);
        assertEquals("Home", activity.getActionBar().getTitle());

        activity.findViewById(R.id.section_genres).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_mainLayout) instanceof GenreFragment);
        assertEquals("Genre", activity.getActionBar().getTitle());

        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        // A null view is passed; position 0 is expected to open the Pop genre.
        grid.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_mainLayout) instanceof GenrePresetsFragment);
        assertEquals("Pop", activity.getActionBar().getTitle());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_mainLayout) instanceof GenreFragment);
        assertEquals("Genre", activity.getActionBar().getTitle());
        assertFalse(activity.isFinishing());

        // A second back finishes the activity rather than returning to home.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
