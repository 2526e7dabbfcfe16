/*
 * Opens preset screens through the home search and checks three things: how the screens show
 * effects and descriptions, how they toggle favorites, and how they run the beam dialog. The
 * dialog's steps come from Preset.stepTexts and its timers run on the main looper, so tests move
 * time forward with advance and compare the dialog text at each point. The BeamTutorialDisabled
 * preference decides whether a beam starts at the first walk step or at the countdown step. The
 * syx version and files decide whether beaming is allowed at all. With a unit available in primary
 * mode, the button sends directly instead.
 */
package com.peldadex.performv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.peldadex.performvk.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class PresetTest extends AppCase {

    /**
     * Searches from the home SearchFragment and taps row 1 of the results. Passing false to
     * setQuery leaves the query unsubmitted, and idling lets the list update before the tap.
     */
    private Preset openPreset(String name) {
        start();
        SearchFragment home = (SearchFragment) screen();
        home.searchView.setQuery(name, false);
        idle();
        tapRow(R.id.listview_search, 1);
        return (Preset) screen();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Returns the newest dialog, which is an older one if the click opened none.
     * beamWaitsWhileTheSyxDataIsOld relies on this by comparing it with the dialog from before the
     * click.
     */
    private Dialog beam() {
        activity.findViewById(R.id.beam).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Runs the main-looper tasks due within the given time, which fires countdown and auto-close
     * timers without real waiting.
     */
    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void presetScreenShowsItsEffectsAndDescription() {
        Preset preset = openPreset("Pop Star");
        assertEquals("Pop Star", title());
        GridView on = (GridView) activity.findViewById(R.id.onGrid);
        // Pop Star has two effects in the on grid and one in the hit grid.
        assertEquals(2, on.getAdapter().getCount());
        assertTrue(((android.widget.ImageView) on.getChildAt(1).findViewById(R.id.grid_image)).getDrawable() != null);
        assertEquals("Reverb", text(on.getChildAt(0), R.id.grid_text));
        assertEquals("HardTune", text(on.getChildAt(1), R.id.grid_text));
        assertEquals(1, ((GridView) activity.findViewById(R.id.hitGrid)).getAdapter().getCount());
        assertEquals("Polished pitch correction with harmony on the hit.", text(activity.getWindow().getDecorView(), R.id.description));
    }

    @Test
    public void missingHitEffectsAndDescriptionAreHidden() {
        // Country Road has no description, so both the text and its divider line are GONE. Robot
        // Voice has no hit effects, so the hit grid and its label are hidden while the on grid
        // stays.
        openPreset("Country Road");
        assertEquals(View.GONE, activity.findViewById(R.id.description).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.description_line).getVisibility());
        openPreset("Robot Voice");
        assertEquals(View.GONE, activity.findViewById(R.id.hitGrid).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.hitGridLabel).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.onGrid).getVisibility());
    }

    @Test
    public void favoriteItemAddsAndRemovesThePreset() {
        openPreset("Arena Rock");
        shadowOf(activity).clickMenuItem(R.id.favorite_menu_item);
        // Each check builds a new FavoritesStore, so the result does not depend on an instance
        // held by the screen.
        assertTrue(new FavoritesStore(app()).contains("Arena Rock"));
        shadowOf(activity).clickMenuItem(R.id.favorite_menu_item);
        assertFalse(new FavoritesStore(app()).contains("Arena Rock"));
    }

    @Test
    public void firstBeamWalksEveryStepAndPlaysTheWave() throws Exception {
        Preset preset = openPreset("Arena Rock");
        awaitSyx();
        // Robolectric's MediaPlayer shadow needs media info registered for a data source before
        // the app can play it. Here the info is 1000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app().getWavePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertEquals("BEAM", ((Button) activity.findViewById(R.id.beam)).getText().toString());
        Dialog dialog = beam();

        byte[] wave = Files.readAllBytes(new File(app().getWavePath()).toPath());
        assertEquals("RIFF", new String(wave, 0, 4, "US-ASCII"));
        // The file is a 44-byte header plus 33 × 160 × 2 = 10,560 bytes, 10,604 bytes in all.
        assertEquals(44 + 33 * 160 * 2, wave.length);
        assertEquals(Arrays.asList("Arena Rock"), new RecentsStore(app()).getRecents());

        assertEquals(preset.stepTexts[0], text(dialog.getWindow().getDecorView(), R.id.beam_text));
        dialog.findViewById(R.id.beam_next).performClick();
        assertEquals(preset.stepTexts[1], text(dialog.getWindow().getDecorView(), R.id.beam_text));
        dialog.findViewById(R.id.beam_next).performClick();
        // Two Next clicks reach the countdown step, where Next is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.beam_next).getVisibility());
        // At 2.5 s the countdown shows 2. At 4.5 s Cancel is hidden. At 6 s the dialog shows
        // stepTexts[3] and its cancel button reads Done.
        advance(2500);
        assertEquals("2", text(dialog.getWindow().getDecorView(), R.id.beam_countDown));
        advance(2000);
        assertEquals(View.GONE, dialog.findViewById(R.id.beam_cancel).getVisibility());
        advance(1500);
        assertEquals(preset.stepTexts[3], text(dialog.getWindow().getDecorView(), R.id.beam_text));
        Button done = (Button) dialog.findViewById(R.id.beam_cancel);
        assertEquals("Done", done.getText().toString());
        done.performClick();
        assertFalse(dialog.isShowing());
        // Finishing with Done saves BeamTutorialDisabled, which later beams read.
        assertTrue(app().getSharedPreferences("MainPreferences", 0).getBoolean("BeamTutorialDisabled", false));
    }

    @Test
    public void laterBeamsStartAtTheCountdownAndGuideRestartsTheWalk() {
        // commit writes synchronously, so the screen opened next sees the flag.
        app().getSharedPreferences("MainPreferences", 0).edit().putBoolean("BeamTutorialDisabled", true).commit();
        Preset preset = openPreset("Arena Rock");
        awaitSyx();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app().getWavePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));

        Dialog dialog = beam();
        // With the tutorial off, a beam starts at the countdown step and the next button offers
        // Guide.
        assertEquals(preset.stepTexts[2], text(dialog.getWindow().getDecorView(), R.id.beam_text));
        Button guide = (Button) dialog.findViewById(R.id.beam_next);
        assertEquals("Guide", guide.getText().toString());
        // After 6 s the countdown has run out and the dialog closes on its own.
        advance(6000);
        assertFalse(dialog.isShowing());

        dialog = beam();
        // Guide restarts the walk at step 0 and turns back into Next. Advancing 6 s afterwards
        // leaves the text on step 0, so the timer does not move through walk steps.
        dialog.findViewById(R.id.beam_next).performClick();
        assertEquals(preset.stepTexts[0], text(dialog.getWindow().getDecorView(), R.id.beam_text));
        assertEquals("Next", ((Button) dialog.findViewById(R.id.beam_next)).getText().toString());
        advance(6000);
        assertEquals(preset.stepTexts[0], text(dialog.getWindow().getDecorView(), R.id.beam_text));
    }

    @Test
    public void cancelOrBackClosesAndTryAgainStartsOver() {
        Preset preset = openPreset("Arena Rock");
        awaitSyx();
        Dialog dialog = beam();
        dialog.findViewById(R.id.beam_next).performClick();
        dialog.findViewById(R.id.beam_cancel).performClick();
        assertFalse(dialog.isShowing());
        // Cancel resets stepIndex to 0 for the next beam.
        assertEquals(0, preset.stepIndex);

        dialog = beam();
        // Index 4 is past stepTexts[3], the last step shown. There Cancel does not close the
        // dialog but starts over at step 0, relabelled CANCEL.
        preset.stepIndex = 4;
        dialog.findViewById(R.id.beam_cancel).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(preset.stepTexts[0], text(dialog.getWindow().getDecorView(), R.id.beam_text));
        assertEquals("CANCEL", ((Button) dialog.findViewById(R.id.beam_cancel)).getText().toString());
        dialog.findViewById(R.id.beam_cancel).performClick();

        // Registered before the beam that reaches the countdown step; the earlier beams in this
        // test stop before that step.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app().getWavePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        dialog = beam();
        dialog.findViewById(R.id.beam_next).performClick();
        dialog.findViewById(R.id.beam_next).performClick();
        // Back during the countdown closes the dialog, and advancing 6 s lets pending timers run
        // out. The next beam still starts at step 0 because the walk was never finished with Done.
        dialog.onBackPressed();
        idle();
        assertFalse(dialog.isShowing());
        advance(6000);
        dialog = beam();
        assertEquals(preset.stepTexts[0], text(dialog.getWindow().getDecorView(), R.id.beam_text));
    }

    @Test
    public void beamWaitsWhileTheSyxDataIsOld() {
        openPreset("Arena Rock");
        awaitSyx();
        // With version 8 a click only shows the update toast and opens no dialog.
        app().setSyxVersion(8);
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.beam).performClick();
        assertEquals("Finishing Update, try again in minute", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() == before);

        // With version 9 but the preset's syx file deleted, preparing fails with a toast and again
        // no dialog appears.
        app().setSyxVersion(9);
        new File(app().dataManager.syxPathForPreset("Arena Rock")).delete();
        activity.findViewById(R.id.beam).performClick();
        assertEquals("Preset could not be prepared for beaming", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() == before);
    }

    @Test
    public void withAUnitTheButtonSendsDirectly() {
        // These are set before opening the screen so the button reads DIRECT TRANSFER. No unit is
        // attached here, so only the recents entry is checked.
        ModeState.getInstance().available = true;
        ModeState.getInstance().mode = ModeState.getInstance().MODE_PRIMARY;
        openPreset("Arena Rock");
        awaitSyx();
        assertEquals("DIRECT TRANSFER", ((Button) activity.findViewById(R.id.beam)).getText().toString());
        activity.findViewById(R.id.beam).performClick();
        assertEquals(Arrays.asList("Arena Rock"), new RecentsStore(app()).getRecents());
    }
}
