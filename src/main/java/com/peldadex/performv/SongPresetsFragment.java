/*
 * Shows the song presets as a list and either sends a tapped preset or opens it for editing,
 * depending on the shared mode state. Names come from the application's data manager under the
 * "SONGS" group and are fed to a PresetListAdapter. A tap sends the preset when the mode state is
 * available and not primary, otherwise it replaces this fragment with a Preset fragment. Two local
 * broadcast receivers, registered in onStart and removed in onStop, refresh the options menu on
 * connection changes. They also fade in the sent marker on the visible row whose name equals the
 * SentIndicator's presetName.
 */
package com.peldadex.performv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldadex.performvk.R;

import java.util.ArrayList;

public final class SongPresetsFragment extends BaseFragment {
    private ListView listView;
    private ModeState modeState;
    private SentIndicator presetStatus;
    ArrayList<String> presetNames;
    /**
     * Only invalidates the options menu on the UI thread, so onPrepareOptionsMenu runs again and
     * re-evaluates the mode item's visibility and icon.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    getActivity().invalidateOptionsMenu();
                }
            }
            );
        }
    };
    private BroadcastReceiver presetReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // ListView children exist only for visible rows and are indexed from 0, so pos runs
            // from 0 to last minus first visible position; with rows 5 to 9 on screen, pos takes 0
            // to 4.
            for (int pos = 0; pos <= listView.getLastVisiblePosition() - listView.getFirstVisiblePosition(); pos++) {
                final TextView presetNameView = (TextView) listView.getChildAt(pos).findViewById(R.id.preset_name_textview);
                // presetName is the name stored when a preset was last sent from the click
                // handler, so only that preset's row gets the sent marker.
                if (presetNameView.getText().toString().equals(presetStatus.presetName)) {
                    final ImageView sentImage = (ImageView) listView.getChildAt(pos).findViewById(R.id.presetSentImage);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            presetStatus.fadeIn(sentImage, presetNameView);
                        }
                    });
                }
            }
        }
    };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both objects are fetched once here and then read by the click handler, the preset
        // receiver and the menu code.
        modeState = ModeState.getInstance();
        presetStatus = SentIndicator.getInstance();
        Drawable d = getResources().getDrawable(R.drawable.favorite_list_item);
        d.setLevel(1);
        View v = inflater.inflate(R.layout.genre_presets, container, false);
        listView = (ListView) v.findViewById(R.id.genre_presets_list);
        // Must be loaded before populateList, since the adapter is built from presetNames and
        // click positions index into the same list.
        presetNames = ((AppController) getActivity().getApplication()).dataManager.getGenrePresets("SONGS");
        populateList();
        listView.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    AppController.logFlurryEvent("SongPresetSelect", "songs", presetNames.get(position));
                    // Sending happens only when the mode state is available and not primary; in
                    // every other case the tap falls through and opens the preset.
                    if (modeState.available && (modeState.mode != modeState.MODE_PRIMARY)) {
                        ((AppController) getActivity().getApplication()).sendPreset(presetNames.get(position));
                        // Fades out the marker on any visible row still showing the previously
                        // sent preset before the new name is recorded.
                        for (int pos = 0; pos <= listView.getLastVisiblePosition() - listView.getFirstVisiblePosition(); pos++) {
                            final TextView presetNameView = (TextView) listView.getChildAt(pos).findViewById(R.id.preset_name_textview);
                            if (presetNameView.getText().toString().equals(presetStatus.presetName)) {
                                final ImageView sentImage = (ImageView) listView.getChildAt(pos).findViewById(R.id.presetSentImage);
                                presetStatus.fadeOut(sentImage, presetNameView);
                            }
                        }
                        SentIndicator presetStatus = SentIndicator.getInstance();
                        // Records the new name on the object returned by the same getInstance
                        // lookup that filled the presetStatus field; the PRESET_RECEIVED receiver
                        // matches rows against it.
                        presetStatus.presetName = presetNames.get(position);
                        return;
                    }
                    // The options menu is handed to the new fragment and turned off here.
                    // addToBackStack lets Back return to this list.
                    android.support.v4.app.Fragment fragment = Preset.newInstance(presetNames.get(position));
                    fragment.setHasOptionsMenu(true);
                    setHasOptionsMenu(false);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.addToBackStack(null);
                    transaction.replace(R.id.fragment_mainLayout, fragment).commit();
                }
            }
        );
        // When a row scrolls off and is kept for reuse, its name is reset to the normal style, so
        // a recycled row starts unstyled whatever preset it showed before.
        listView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public final void onMovedToScrapHeap(View view) {
                Typeface normal = null;
                TextView textView = (TextView) view.findViewById(R.id.preset_name_textview);
                textView.setTypeface(normal, Typeface.NORMAL);
            }
        });
        return v;
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        // Clearing before inflating keeps the menu to the single set of empty_menu items, however
        // many times it is prepared.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.empty_menu, menu);
        new FavoritesStore(getActivity());
        super.onPrepareOptionsMenu(menu);
        MenuItem modeMenuItem = menu.findItem(R.id.pv_mode_empty_menu_item);
        // Without availability the mode item is hidden. Otherwise it shows the outline bolt in
        // primary mode and the solid bolt in any other mode.
        if (ModeState.getInstance().available) {
            if (modeState.mode == modeState.MODE_PRIMARY) {
                modeMenuItem.setIcon(R.drawable.lightning_bolt);
            } else {
                modeMenuItem.setIcon(R.drawable.lightning_bolt_solid);
            }
            modeMenuItem.setVisible(true);
        } else {
            modeMenuItem.setVisible(false);
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Songs");
        inflater.inflate(R.menu.empty_menu, menu);
        // Rebuilds the adapter from presetNames each time the menu is created.
        populateList();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                // Returning false lets items this fragment does not handle continue to other
                // handlers.
                return false;
            case R.id.pv_mode_empty_menu_item:
                // Toggle between the two modes and swap the icon accordingly
                if (modeState.mode == modeState.MODE_PRIMARY) {
                    item.setIcon(R.drawable.lightning_bolt_solid);
                    modeState.mode = modeState.MODE_SECONDARY;
                    return true;
                } else if (modeState.mode == modeState.MODE_SECONDARY) {
                    item.setIcon(R.drawable.lightning_bolt);
                    modeState.mode = modeState.MODE_PRIMARY;
                    return true;
                } else {
                    // A mode that is neither primary nor secondary is left unchanged, but the
                    // click is still reported as handled.
                    return true;
                }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    private void populateList() {
        PresetListAdapter listAdapter = new PresetListAdapter(presetNames, getActivity());
        listView.setAdapter(listAdapter);
    }

    @Override
    public final boolean onBackPressed() {
        return super.onBackPressed();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means broadcasts only reach this fragment
        // while it is started.
        IntentFilter filterB = new IntentFilter("com.peldadex.performv.PV_CONNECTION_CHANGE");
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(connectionReceiver, filterB);
        IntentFilter presetReceivedIntentFilter = new IntentFilter("com.peldadex.performv.PRESET_RECEIVED");
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(presetReceiver, presetReceivedIntentFilter);
    }

    @Override
    public final void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectionReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(presetReceiver);
    }
}
