/*
 * Shows the recently chosen presets, newest first. A tap either hands the preset to
 * AppController.sendPreset or opens its detail page. The list is rebuilt from RecentsStore when
 * the view is created and again each time the options menu is built. The mode in the shared
 * ModeState decides what a tap does and sets the lightning menu icon. The shared SentIndicator's
 * preset name marks which row shows the sent mark. Two local broadcasts refresh the menu on
 * connection changes and fade the sent mark in when a preset is received.
 */
package com.peldadex.performv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldadex.performvk.R;

import java.util.ArrayList;

// Recents Section is all about viewing recently played presets
public final class RecentsFragment extends BaseFragment {
    private ModeState modeState;
    private SentIndicator sentIndicator;

    private ListView listView;
    /**
     * Names in display order, so a row position indexes straight into this list.
     */
    private ArrayList<String> presets;

    /**
     * A new store is read on each call, so recents added since the last call appear. The adapter
     * gets a listener that repaints matching favorite buttons.
     */
    private void setupList() {
        RecentsStore store = new RecentsStore(getActivity());
        presets = store.getRecents();

        PresetListAdapter adapter = new PresetListAdapter(presets, getActivity());

        adapter.syncEnabled = true;
        adapter.remoteSync = new FavoriteListener() {
            @Override
            public void onFavoriteChanged(String presetName, boolean added) {
                TextView localName;

                // Walks every row currently attached to the list. getChildAt counts from the first
                // visible row, so i runs from 0 to the last visible position minus the first. A
                // row whose name matches gets the filled icon when added is true and the outline
                // icon otherwise.
                for (int i = 0; i <= listView.getLastVisiblePosition() - listView.getFirstVisiblePosition(); i++) {
                    localName = (TextView) listView.getChildAt(i).findViewById(R.id.preset_name_textview);
                    if (localName.getText().toString().equals(presetName))
                    {
                        Button button = (Button) listView.getChildAt(i).findViewById(R.id.favoriteButton);
                        if (added) {
                            button.setBackground(getResources().getDrawable(R.drawable.favorites_filled_small));
                        } else {
                            button.setBackground(getResources().getDrawable(R.drawable.favorite_smaller));
                        }
                    }
                }
            }
        };

        listView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        modeState = ModeState.getInstance();
        sentIndicator = SentIndicator.getInstance();
        View view = inflater.inflate(R.layout.genre_presets, container, false);
        listView = (ListView)view.findViewById(R.id.genre_presets_list);

        setupList();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                AppController.logFlurryEvent("RecentsPresetSelect", "recents", presets.get(position));

                // Sending happens only when the mode is available and not primary, so both
                // secondary and none send. Otherwise the tap opens the preset detail.
                if (modeState.available && modeState.mode != modeState.MODE_PRIMARY) {
                    ((AppController) getActivity().getApplication()).sendPreset(presets.get(position));

                    // Get a reference to both views, so that we can animate them
                    ImageView imageView;
                    TextView textView;
                    for (int i = 0; i <= listView.getLastVisiblePosition() - listView.getFirstVisiblePosition(); i++) {
                        textView = (TextView)listView.getChildAt(i).findViewById(R.id.preset_name_textview);
                        // The mark fades out on the previously sent preset's row before the new
                        // name is stored; swapping these steps would fade the new row instead. The
                        // new mark appears later, when presetReceiver gets its broadcast.
                        if (textView.getText().toString().equals(sentIndicator.presetName)) {
                            imageView = (ImageView)listView.getChildAt(i).findViewById(R.id.presetSentImage);
                            sentIndicator.fadeOut(imageView, textView);
                        }
                    }

                    SentIndicator.getInstance().presetName = presets.get(position);
                }
                else {
                    Fragment presetFragment = Preset.newInstance(presets.get(position));
                    presetFragment.setHasOptionsMenu(true);

                    // This fragment stops adding menu items so the preset page's menu takes over.
                    // Adding to the back stack lets back return to this list.
                    setHasOptionsMenu(false);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.addToBackStack(null);

                    transaction.replace(R.id.fragment_mainLayout, presetFragment).commit();
                }
            }
        });

        // Reset the name to normal weight when a row is recycled
        listView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                // fadeIn leaves the name bold, so a row reused for another preset is reset here.
                TextView localName = (TextView) view.findViewById(R.id.preset_name_textview);
                localName.setTypeface(null, Typeface.NORMAL);
            }
        });

        return view;
    }


    // Receiver that gets connection change events
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Invalidating makes the system call onPrepareOptionsMenu again, which shows
                    // or hides the lightning item from the current ModeState.
                    getActivity().invalidateOptionsMenu();
                }
            });
        }
    };


    // Receiver for preset received events; shows the sent indicator on the matching row
    private BroadcastReceiver presetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same walk over attached rows as above. Only the row whose name equals the last sent
            // preset fades its mark in and turns bold.
            for (int i = 0; i <= listView.getLastVisiblePosition() - listView.getFirstVisiblePosition(); i++) {
                final TextView textView = (TextView) listView.getChildAt(i).findViewById(R.id.preset_name_textview);
                if (textView.getText().toString().equals(sentIndicator.presetName)) {
                    final ImageView imageView = (ImageView) listView.getChildAt(i).findViewById(R.id.presetSentImage);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sentIndicator.fadeIn(imageView, textView);
                        }
                    });
                }
            }
        }
    };


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        FavoritesStore store = new FavoritesStore(getActivity());

        super.onPrepareOptionsMenu(menu);
        MenuItem pvMenuItem = menu.findItem(R.id.pv_mode_empty_menu_item);

        // The lightning item shows only while the mode is available: outline icon in primary mode,
        // solid in any other mode.
        if (ModeState.getInstance().available) {
            if (modeState.mode == modeState.MODE_PRIMARY) {
                pvMenuItem.setIcon(R.drawable.lightning_bolt);
            }
            else {
                pvMenuItem.setIcon(R.drawable.lightning_bolt_solid);
            }

            pvMenuItem.setVisible(true);
        }
        else {
            pvMenuItem.setVisible(false);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Update the recents list
        setupList();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Recents");

        // The empty menu layout supplies the lightning item that onPrepareOptionsMenu and
        // onOptionsItemSelected look up.
        inflater.inflate(R.menu.empty_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // The lightning item flips between primary and secondary and swaps its icon to match. In
        // none mode it does nothing but still reports the event as handled. Any other item returns
        // false so other handlers can take it.
        switch (item.getItemId()) {
            case R.id.pv_mode_empty_menu_item: {
                    if (modeState.mode == modeState.MODE_PRIMARY) {
                        item.setIcon(R.drawable.lightning_bolt_solid);
                        modeState.mode = modeState.MODE_SECONDARY;
                    }
                    else if (modeState.mode == modeState.MODE_SECONDARY) {
                        item.setIcon(R.drawable.lightning_bolt);
                        modeState.mode = modeState.MODE_PRIMARY;
                    }
                    else { // MODE_NONE
                        // Do nothing
                    }
            }
                break;

            default:
                result = false;
                break;
        }

        return result;
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onStart() {
        super.onStart();

        // Receivers are registered only while the fragment is started and removed in onStop. Both
        // action strings must match what the senders broadcast.
        final IntentFilter intentFilter = new IntentFilter("com.peldadex.performv.PV_CONNECTION_CHANGE");
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(connectionReceiver, intentFilter);

        final IntentFilter presetIntentFilter = new IntentFilter("com.peldadex.performv.PRESET_RECEIVED");
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(presetReceiver, presetIntentFilter);
    }


    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectionReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(presetReceiver);
    }
}
