/*
 * Shows the sorted preset names of one genre in a list and handles taps according to the shared
 * ModeState. The genre key and its title come from newInstance, the arguments bundle or saved
 * state. The presets are only loaded in onResume, through the application's MetaDataReader, which
 * also attaches the list listeners, so the list stays empty until then. A tap either sends the
 * preset through AppController and moves the sent marker, or replaces the main layout with a
 * Preset fragment on the back stack. Between onStart and onStop, two local broadcast receivers
 * refresh the options menu on connection changes and fade in the marker on the visible row whose
 * name equals SentIndicator.presetName.
 */
package com.peldadex.performv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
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

public final class GenrePresetsFragment extends BaseFragment {

    private ListView presetList;
    private ModeState mode;
    private SentIndicator sender;

    /**
     * Preset names for the current genre, replaced on each loadGenre call; click positions index
     * straight into it, so it has to be the same list the adapter shows.
     */
    ArrayList<String> presets;
    int selectedIndex = -1;

    /**
     * Key passed to MetaDataReader.getGenrePresets; genreVisible is only used as the action bar
     * title.
     */
    String genre = "";
    String genreVisible = "";

    /**
     * The fields are set directly instead of through an arguments bundle, so with no arguments
     * onResume reloads from the stored genre, and onSaveInstanceState is what carries both values
     * across recreation.
     */
    public static GenrePresetsFragment newInstance(String genrePart, String visibleString) {
        GenrePresetsFragment fragment = new GenrePresetsFragment();
        fragment.genre = genrePart;
        fragment.genreVisible = visibleString;

        return fragment;
    }

    /**
     * Handles PV_CONNECTION_CHANGE; invalidating the menu makes onPrepareOptionsMenu read
     * ModeState.available again and show or hide the mode item.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    getActivity().invalidateOptionsMenu();
                }
            });
        }
    };

    /**
     * On PRESET_RECEIVED, only the rows on screen are walked: child indices run from 0 to last
     * minus first visible position, so with positions 12 to 18 visible it checks children 0 to 6.
     * Each row whose name equals the last sent name gets its marker faded in on the UI thread.
     */
    private BroadcastReceiver presetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (int i=0 ; i<=presetList.getLastVisiblePosition() - presetList.getFirstVisiblePosition() ; i++) {
                final TextView presetView = (TextView) presetList.getChildAt(i).findViewById(R.id.preset_name_textview);
                if (presetView.getText().toString().equals(sender.presetName)) {
                    final ImageView heart = (ImageView) presetList.getChildAt(i).findViewById(R.id.presetSentImage);
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            sender.fadeIn(heart, presetView);
                        }
                    });
                }
            }
        }
    };

    /**
     * Runs on every onResume; it replaces the preset list, builds a new adapter and attaches the
     * click and recycler listeners again.
     */
    private void loadGenre(final String genrePart) {
        genre = genrePart;
        MetaDataReader reader = ((AppController) getActivity().getApplication()).dataManager;
        // An unknown genre key or unreadable metadata gives an empty list, so the screen then
        // shows no rows.
        presets = reader.getGenrePresets(genre);

        populateList();

        presetList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> av, View v, int position, long id) {

                        // The event is logged before the branch, so it is recorded for both
                        // sending and opening.
                        AppController.logFlurryEvent("GenrePresetSelect", genre, presets.get(position));

                        // Sends only when a mode is available and it is not the primary one; in
                        // every other case the preset detail screen opens.
                        if (mode.available && mode.mode != mode.MODE_PRIMARY) {

                            AppController app = (AppController) getActivity().getApplication();
                            app.sendPreset(presets.get(position));

                            // The marker is faded out on the row holding the previous sent name
                            // before the new name is stored, so a later PRESET_RECEIVED fades in
                            // only the new row.
                            for (int i = 0; i <= presetList.getLastVisiblePosition() - presetList.getFirstVisiblePosition(); i++) {
                                final TextView presetView = (TextView) presetList.getChildAt(i).findViewById(R.id.preset_name_textview);
                                if (presetView.getText().toString().equals(sender.presetName)) {
                                    final ImageView heart = (ImageView) presetList.getChildAt(i).findViewById(R.id.presetSentImage);
                                    sender.fadeOut(heart, presetView);
                                }
                            }
                            // Same singleton as sender; storing the name here is what
                            // PresetListAdapter and presetReceiver later match rows against.
                            final SentIndicator indicator = SentIndicator.getInstance();
                            indicator.presetName = presets.get(position);
                        } else {
                            // The options menu passes to the new fragment and is switched off
                            // here, so only the detail screen's menu is built while it is shown.
                            android.support.v4.app.Fragment fragment = Preset.newInstance(presets.get(position));
                            fragment.setHasOptionsMenu(true);

                            setHasOptionsMenu(false);

                            android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            // Back returns to this fragment, and its onResume then loads the genre
                            // again.
                            transaction.addToBackStack(null);
                            transaction.replace(R.id.fragment_mainLayout, fragment).commit();
                        }
                    }
                }
        );

        // Clears the bold weight given to the sent row, so a recycled row does not carry it to
        // another name.
        presetList.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                TextView presetView = (TextView) view.findViewById(R.id.preset_name_textview);
                presetView.setTypeface(null, Typeface.NORMAL);
            }
        });
    }

    /**
     * A new adapter on each call makes every row re-read the favorites and the sent state.
     */
    private void populateList() {
        PresetListAdapter adapter = new PresetListAdapter(presets, getActivity());
        presetList.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                        ViewGroup container,
                        Bundle savedInstanceState) {
        // Both are singletons shared with the other preset screens and with PresetListAdapter.
        mode = ModeState.getInstance();
        sender = SentIndicator.getInstance();

        // Only the strings are restored here; the list itself is filled later in onResume.
        if (savedInstanceState != null) {
            genre = savedInstanceState.getString("Genre");
            genreVisible = savedInstanceState.getString("GenreVisible");
        }

        View presetsView = inflater.inflate(R.layout.genre_presets,
                container, false);
        presetList = (ListView) presetsView
                .findViewById(R.id.genre_presets_list);

        return presetsView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The mode item is visible only while a mode is available, with the outline icon for
        // primary mode and the solid icon for any other.
        MenuItem modeItem = menu.findItem(R.id.pv_mode_empty_menu_item);
        ModeState modeState = ModeState.getInstance();
        if (modeState.available) {
            if (mode.mode == mode.MODE_PRIMARY) {
                modeItem.setIcon(R.drawable.lightning_bolt);
            } else {
                modeItem.setIcon(R.drawable.lightning_bolt_solid);
            }
            modeItem.setVisible(true);
        } else {
            modeItem.setVisible(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items added by earlier fragments are removed before empty_menu is inflated; the adapter
        // is then rebuilt so favorites changed on other screens show up.
        menu.clear();
        inflater.inflate(R.menu.empty_menu, menu);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(genreVisible);
        populateList();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onBackPressed () {
        return super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toRet = false;

        switch (item.getItemId()) {

            // Switches between primary and secondary mode and swaps the icon to match; any other
            // mode value stays unchanged but is still reported as handled.
            case R.id.pv_mode_empty_menu_item:
                if (mode.mode == mode.MODE_PRIMARY) {
                    item.setIcon(R.drawable.lightning_bolt_solid);
                    mode.mode = mode.MODE_SECONDARY;
                } else if (mode.mode == mode.MODE_SECONDARY) {
                    item.setIcon(R.drawable.lightning_bolt);
                    mode.mode = mode.MODE_PRIMARY;
                }
                toRet = true;
                break;

            default:
                break;
        }

        // False leaves items this fragment does not know to other handlers.
        return toRet;

    }

    /**
     * Arguments take priority over the stored genre, which is reloaded when it is not empty. The
     * genreVisible check uses reference comparison with "", so it only matches the literal default
     * assigned to the field.
     */
    @Override
    public void onResume() {
        super.onResume();

        Bundle args = getArguments();

        if (args != null) {
            loadGenre(args.getString("Genre"));
        } else if (!genre.isEmpty()) {
            loadGenre(genre);
        }

        if (genreVisible == "") {
            genreVisible = args.getString("GenreVisible");
        }
    }

    /**
     * Persists both strings so that onCreateView(LayoutInflater...) can restore them after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("Genre", genre);
        savedInstanceState.putString("GenreVisible", genreVisible);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so broadcasts are only handled while the
        // fragment is started.
        IntentFilter globalFilter = new IntentFilter("com.peldadex.performv.PV_CONNECTION_CHANGE");
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(connectionReceiver, globalFilter);

        IntentFilter presetFilter = new IntentFilter("com.peldadex.performv.PRESET_RECEIVED");
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(presetReceiver, presetFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the same receiver objects that onStart registered.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectionReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(presetReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
