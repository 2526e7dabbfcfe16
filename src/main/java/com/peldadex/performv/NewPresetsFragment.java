/*
 * Lists the names returned by NewsData.getNewPresets, which are read once in onCreateView together
 * with the adapter and click listener. A tap either sends the preset through AppController when a
 * non-primary mode is available and records it in SentIndicator, or opens a Preset fragment on the
 * back stack. Two local broadcast receivers, registered in onStart and removed in onStop, refresh
 * the menu on connection changes and fade in the marker on the visible row that matches the last
 * sent name. The single menu item flips ModeState between primary and secondary.
 */
package com.peldadex.performv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldadex.performvk.R;

import java.util.ArrayList;

/**
 * Lists the new preset names from NewsData. Its tap, mode and sent-indicator behaviour matches
 * GenrePresetsFragment.
 */
public final class NewPresetsFragment extends BaseFragment {

    private ListView presetList;
    /**
     * Loaded only when the view is created, not on resume, so it changes only when the view is
     * rebuilt.
     */
    private ArrayList<String> presets;
    private ModeState mode;
    private SentIndicator sender;

    /**
     * Invalidating the menu makes onPrepareOptionsMenu re-check whether a mode is available.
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
     * Only on-screen children are checked, indexed from 0 to last minus first visible position,
     * and each matching row's marker fades in on the UI thread.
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
     * A new adapter makes each row re-read the favorites and the sent state.
     */
    private void populateList() {
        PresetListAdapter adapter = new PresetListAdapter(presets, getActivity());
        presetList.setAdapter(adapter);
    }

    ////// UI Methods

    @Override
    public View onCreateView(LayoutInflater inflater,
                        ViewGroup container,
                        Bundle savedInstanceState) {
        mode = ModeState.getInstance();
        sender = SentIndicator.getInstance();

        View presetsView = inflater.inflate(R.layout.genre_presets,
                container, false);

        // get all the presets
        AppController app = (AppController) getActivity().getApplicationContext();
        // The application's NewsData supplies the list, and the click positions below index into
        // it.
        NewsData settingsManager = app.settingsManager;
        presets = settingsManager.getNewPresets();

        presetList = (ListView) presetsView
                .findViewById(R.id.genre_presets_list);

        // Has to follow the ListView lookup above, because populateList sets the adapter on
        // presetList.
        populateList();

        presetList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> av, View v, int position, long id) {

                        AppController.logFlurryEvent("New Presets", "used", presets.get(position));

                        // Sends only when a mode is available and it is not primary; otherwise the
                        // detail screen opens.
                        if (mode.available && mode.mode != mode.MODE_PRIMARY) {

                            AppController app = (AppController) getActivity().getApplication();
                            app.sendPreset(presets.get(position));

                            // Fades out the marker on the row of the previously sent name before
                            // the new name is recorded.
                            for (int i = 0; i <= presetList.getLastVisiblePosition() - presetList.getFirstVisiblePosition(); i++) {
                                final TextView presetView = (TextView) presetList.getChildAt(i).findViewById(R.id.preset_name_textview);
                                if (presetView.getText().toString().equals(sender.presetName)) {
                                    final ImageView heart = (ImageView) presetList.getChildAt(i).findViewById(R.id.presetSentImage);
                                    sender.fadeOut(heart, presetView);
                                }
                            }
                            // Same singleton as sender; the stored name is what the adapter and
                            // presetReceiver match rows against.
                            final SentIndicator indicator = SentIndicator.getInstance();
                            indicator.presetName = presets.get(position);
                        } else {
                            // The menu passes to the detail fragment and is switched off here
                            // while that fragment is shown.
                            android.support.v4.app.Fragment fragment = Preset.newInstance(presets.get(position));
                            fragment.setHasOptionsMenu(true);

                            setHasOptionsMenu(false);

                            android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.addToBackStack(null);
                            transaction.replace(R.id.fragment_mainLayout, fragment).commit();
                        }
                    }
                }
        );

        return presetsView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        FavoritesStore favorites = new FavoritesStore(getActivity());

        super.onPrepareOptionsMenu(menu);

        MenuItem modeItem = menu.findItem(R.id.pv_mode_empty_menu_item);
        ModeState modeState = ModeState.getInstance();
        // The mode item shows only while a mode is available, outlined for primary and solid
        // otherwise.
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
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("New Presets");
        inflater.inflate(R.menu.empty_menu, menu);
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

            // Flips between the two modes and updates the icon; any other mode value is left as it
            // is but the click still counts as handled.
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

        return toRet;

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Receivers are active only between onStart and onStop.
        IntentFilter globalFilter = new IntentFilter("com.peldadex.performv.PV_CONNECTION_CHANGE");
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(connectionReceiver, globalFilter);

        IntentFilter presetFilter = new IntentFilter("com.peldadex.performv.PRESET_RECEIVED");
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(presetReceiver, presetFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the receivers registered in onStart.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectionReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(presetReceiver);
    }

}
