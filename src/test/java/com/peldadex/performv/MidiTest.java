/*
 * Drives the app against the UsbMidiUnit stub under Robolectric. Each test connects the unit, acts
 * through the screens, then checks three things: the SysEx messages the unit recorded, the toasts,
 * and the ModeState singleton with its mode menu items. The unit's received list keeps messages in
 * arrival order. The identity request sent on connect sits at index 0 and the first preset at
 * index 1, so waits compare the list's size. Tests choose the unit's reply by setting its answer
 * field before the app sends.
 */
package com.peldadex.performv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldadex.performvk.R;
import com.ralvarex.UsbMidiUnit;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MidiTest extends AppCase {
    /**
     * Built fresh by connect in each test and null until connect runs.
     */
    private UsbMidiUnit unit;

    private void connect() throws Exception {
        start();
        awaitSyx();
        unit = new UsbMidiUnit((UsbManager) app().getSystemService(Context.USB_SERVICE));
        // A one-element array lets the anonymous receiver set a flag that the test then reads; a
        // plain local boolean could not be assigned from inside it.
        final boolean[] changed = {false};
        // The receiver is registered before plugIn so the connection broadcast cannot go out
        // before anyone listens for it.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changed[0] = true;
            }
        }, new IntentFilter("com.peldadex.performv.PV_CONNECTION_CHANGE"));
        // plugIn gives up with IllegalStateException after ten seconds if the app's controller
        // never opens the device.
        unit.plugIn(app().midiDevice);
        until(() -> changed[0]);
        // Once the broadcast has arrived, the unit must already count as available.
        assertTrue(ModeState.getInstance().available);
    }

    /**
     * A connection toast may use a custom layout, so when its view is not itself a TextView the
     * text is read from connectionToastText. With no toast shown this throws, so tests wait for a
     * non-null toast first.
     */
    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        View view = toast.getView();
        return view instanceof TextView ? ((TextView) view).getText().toString()
                : ((TextView) view.findViewById(R.id.connectionToastText)).getText().toString();
    }

    /**
     * Visibility is only recomputed when the menu is rebuilt, so the menu is invalidated and the
     * looper idled before reading. An unknown id makes findItem return null and the call throws.
     */
    private boolean modeItemVisible(int id) {
        activity.invalidateOptionsMenu();
        idle();
        return shadowOf(activity).getOptionsMenu().findItem(id).isVisible();
    }

    /**
     * Index 0 is the identity request, so the first preset sent is at index 1.
     */
    private byte[] presetSent(int index) {
        return unit.received.get(index);
    }

    @Test
    public void attachingTheUnitConnectsIt() throws Exception {
        // Builds a new String equal to CONNECTED rather than using the interned literal itself.
        app().midiDevice.connectedStatus = new StringBuilder("CONNECTED").toString();
        connect();
        // The app must ask for identity before sending anything else, since this is the first
        // entry.
        assertArrayEquals(new byte[]{(byte) 0xF0, 0x7E, 0x7F, 0x06, 0x01, (byte) 0xF7}, unit.received.get(0));
        until(() -> ShadowToast.getLatestToast() != null);
        // The two spaces before Connected are part of the expected text.
        assertEquals("Perform-VK  Connected", toastText());
        // With connectedStatus CONNECTED, connecting ends in MODE_SECONDARY and shows the search
        // mode item.
        assertEquals(ModeState.getInstance().MODE_SECONDARY, ModeState.getInstance().mode);
        assertTrue(modeItemVisible(R.id.pv_mode_search_menu_item));
    }

    @Test
    public void tappingAPresetInSecondaryModeSendsIt() throws Exception {
        connect();
        open(R.id.section_songs);
        tapRow(R.id.genre_presets_list, 1);
        // Two messages means the identity request plus one preset.
        until(() -> unit.received.size() == 2);
        byte[] file = Files.readAllBytes(new File(app().dataManager.syxPathForPreset("Country Road")).toPath());
        // The expected message is the stored syx file with bytes 7 and 8 zeroed, so the app must
        // clear those two bytes before sending.
        file[7] = 0;
        file[8] = 0;
        assertArrayEquals(file, presetSent(1));
        assertEquals(Arrays.asList("Country Road"), new RecentsStore(app()).getRecents());

        ListView list = (ListView) activity.findViewById(R.id.genre_presets_list);
        View sent = list.getChildAt(1).findViewById(R.id.presetSentImage);
        // The row's sent marker may not appear at once, so it is awaited rather than asserted
        // immediately.
        until(() -> sent.getVisibility() == View.VISIBLE);
    }

    @Test
    public void theUnitsAnswersAreShown() throws Exception {
        ModeState.getInstance().mode = ModeState.getInstance().MODE_PRIMARY;
        connect();
        // The mode is set again after connect so that whatever mode connecting leaves behind does
        // not decide this test. In primary mode a tapped row opens the Preset screen, whose beam
        // button sends.
        ModeState.getInstance().mode = ModeState.getInstance().MODE_PRIMARY;
        open(R.id.section_songs);
        tapRow(R.id.genre_presets_list, 0);
        activity.findViewById(R.id.beam).performClick();
        until(() -> ShadowToast.getLatestToast() != null && "Preset received".equals(toastText()));

        // From here on the unit answers 0x09, which the app must report as out of sync.
        unit.answer = UsbMidiUnit.OUT_OF_SYNC;
        activity.findViewById(R.id.beam).performClick();
        until(() -> "Data out of sync. Please try again.".equals(toastText()));
        // Three messages are the identity request plus one per beam click, so an out-of-sync
        // answer causes no resend.
        assertEquals(3, unit.received.size());
    }

    @Test
    public void aRefusedPresetIsSentAgainAtMostFiveTimes() throws Exception {
        connect();
        unit.answer = UsbMidiUnit.REFUSE;
        open(R.id.section_songs);
        tapRow(R.id.genre_presets_list, 0);
        // Seven messages are the identity request, the first send and five resends after REFUSE
        // answers.
        until(() -> unit.received.size() == 7);
        // The pause gives a sixth resend time to show up, which the next assert rules out.
        Thread.sleep(500);
        assertEquals(7, unit.received.size());
        // A resend carries the same bytes as the first send.
        assertArrayEquals(presetSent(1), presetSent(6));
    }

    @Test
    public void theModeItemSwitchesBetweenOpeningAndSending() throws Exception {
        connect();
        open(R.id.section_new);
        // After connecting, this item switches to MODE_PRIMARY, where a tap opens the preset
        // instead of sending it.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.pv_mode_empty_menu_item));
        assertEquals(ModeState.getInstance().MODE_PRIMARY, ModeState.getInstance().mode);
        tapRow(R.id.genre_presets_list, 0);
        assertTrue(screen() instanceof Preset);
        activity.onBackPressed();
        idle();
        // A second click switches back to MODE_SECONDARY. There a tap sends the preset and the
        // list screen stays.
        shadowOf(activity).clickMenuItem(R.id.pv_mode_empty_menu_item);
        assertEquals(ModeState.getInstance().MODE_SECONDARY, ModeState.getInstance().mode);
        tapRow(R.id.genre_presets_list, 0);
        until(() -> unit.received.size() == 2);
        assertTrue(screen() instanceof NewPresetsFragment);
    }

    @Test
    public void detachingTheUnitDisconnectsIt() throws Exception {
        connect();
        // Removing the device from the shadow UsbManager must clear availability, show the
        // disconnected toast and hide the mode item.
        unit.unplug();
        until(() -> !ModeState.getInstance().available);
        until(() -> "Perform-VK  Disconnected".equals(toastText()));
        assertFalse(modeItemVisible(R.id.pv_mode_search_menu_item));
    }
}
