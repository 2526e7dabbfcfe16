/*
 * Base for Robolectric tests that launch MainActivity and act through its views. Each test starts
 * from reset singleton state, and terminate calls the app's onTerminate afterwards. Helpers open
 * sections, tap list rows and read the action bar title; idle runs posted main-looper work, and
 * until polls a condition while idling so background tasks can finish.
 */
package com.peldadex.performv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.peldadex.performvk.R;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a user would and drives it from the main screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected MainActivity activity;

    @Before
    public void resetSharedState() {
        // These singletons outlive a single test, so their fields are cleared before each one to
        // keep a mode or last-sent name from leaking into the next.
        ModeState.getInstance().available = false;
        ModeState.getInstance().mode = ModeState.getInstance().MODE_NONE;
        ModeState.getInstance().active = false;
        SentIndicator.getInstance().presetName = "";
    }

    @After
    public void terminate() {
        app().onTerminate();
    }

    protected static AppController app() {
        return (AppController) RuntimeEnvironment.getApplication();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_mainLayout);
    }

    protected void open(int sectionButton) {
        activity.findViewById(sectionButton).performClick();
        idle();
    }

    protected String title() {
        return String.valueOf(activity.getActionBar().getTitle());
    }

    /** Taps the row at the position of the list shown with the id. */
    protected void tapRow(int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        // Scrolls the row into view first, since getChildAt only reaches laid-out rows; the child
        // index is the position minus the first visible position.
        list.setSelection(position);
        idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, position);
        idle();
    }

    protected static void until(BooleanSupplier condition) {
        // Gives up after 20 seconds, sleeping 20 ms between checks so background threads get time
        // while the looper keeps draining.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the bundled SYX files that DataCheckTask installs at the first start. */
    protected static void awaitSyx() {
        until(() -> !app().isFinishingUpdate());
    }
}
