/*
 * Shows the stored favorites in a drag-to-reorder list and routes taps by mode. With no connection
 * or in primary mode, a tap opens the preset's detail screen; otherwise it sends the preset and
 * moves the sent indicator to that row. The favorites field, the adapter and the FavoritesStore in
 * shared preferences hold the same names, and each change writes the store first and then reloads
 * the list from it. Receivers registered in onStart and removed in onStop react to connection
 * changes and received presets. The edit menu item toggles the adapter's selection mode and, when
 * leaving it, deletes the checked names.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldadex.performvk.R;

import java.util.ArrayList;

import org.json.JSONException;

public final class FavoritesFragment extends BaseFragment {

    private TouchInterceptor favoritesList;
    private ModeState modeManager;
    private SentIndicator presetManager;
    FavoritesAdapter adapter;
    private ArrayList<String> favorites;

    /**
     * Called when a row is dragged from index from to index to; it reorders the list, rewrites the
     * store and hands the reloaded list to the adapter.
     */
    private TouchInterceptor.DropListener dropListener = new TouchInterceptor.DropListener() {
        @Override
        public void drop(int from, int to) {
            // Get the FavoritesStore
            FavoritesStore fs = new FavoritesStore(getActivity());

            // Move the dragged favorite to its new position in the data structure.
            int step;
            // The loop shifts the rows between the two indexes one place toward from, then puts
            // the dragged name at to. For [A,B,C,D] with from 1 and to 3, step is 1: index 1 gets
            // C, index 2 gets D, and index 3 gets B, giving [A,C,D,B]. from equal to to leaves the
            // list unchanged.
            if (from < to) step = 1;
            else step = -1;

            // tmp holds the dragged name while the loop overwrites its slot.
            String tmp = favorites.get(from);
            for (int i = from; i != to; i += step)
                favorites.set(i, favorites.get(i + step));
            favorites.set(to, tmp);

            // Use the FavoritesStore to do the reorder.
            Context context = getActivity();
            ArrayList<String> favorites_arraylist = favorites;
            // Empties the store one name at a time; each remove saves, and the final save below
            // writes the rebuilt array.
            while (fs.favorites.length() != 0) {
                try {
                    fs.remove(context, fs.favorites.getString(0));
                } catch (JSONException e) {
                    // not reached: a non-empty array has an entry 0
                }
            }
            // The store holds favorites in reverse display order, because getFavorites reads from
            // the end. So the list is appended back to front, and [A,C,D,B] is stored as
            // [B,D,C,A].
            for (int i = 0; i < favorites_arraylist.size(); i++)
                fs.favorites.put(favorites_arraylist.get(favorites_arraylist.size() - (i + 1)));
            fs.save(context);

            // Update the ListView.
            favorites = fs.getFavorites();
            // Reloading through getFavorites reverses the stored array back to display order, so
            // favorites ends up equal to the list just built but as a new object, which is handed
            // to the adapter.
            adapter.setPresets(favorites);
        }
    };

    /**
     * Runs on a connection change; invalidating the menu makes onPrepareOptionsMenu recompute the
     * mode toggle's visibility and icon.
     */
    private BroadcastReceiver favoritesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // V connection changed
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Invalidate Action Bar (update labels)
                    getActivity().invalidateOptionsMenu();

                    // Display separate modes if connected
                    updateFavoriteViews();
                }
            });
        }
    };

    /**
     * Runs when a preset is received and fades in the indicator on the visible row whose text
     * equals the name SentIndicator holds.
     */
    private BroadcastReceiver presetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Light up selection indicator

            // Turn on checkmark
            for (int i = 0; i <= favoritesList.getLastVisiblePosition() - favoritesList.getFirstVisiblePosition(); i++) {
                // Children of the list are indexed from the first visible row, so i runs from 0 to
                // the number of visible rows minus one; with rows 4 to 9 on screen, i goes from 0
                // to 5.
                final TextView tv = (TextView) favoritesList.getChildAt(i).findViewById(R.id.preset_name_textview_fav);
                if (tv.getText().toString().equals(presetManager.presetName) ) {
                    final ImageView iv = (ImageView) favoritesList.getChildAt(i).findViewById(R.id.fav_cell_imageview);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            presetManager.fadeIn(iv, tv);
                        }
                    });
                }
            }
        }
    };

    /**
     * Creates a new adapter from the store each time, so the adapter starts outside selection mode
     * with nothing selected, and attaches the drag listener again.
     */
    private void initAdapter() {
        FavoritesStore fs = new FavoritesStore(getActivity());
        favorites = fs.getFavorites();
        adapter = new FavoritesAdapter(favorites, getActivity());

        favoritesList.setDropListener(dropListener);
        favoritesList.setAdapter(adapter);
    }

    /**
     * Enlarges only the rows currently attached to the list, to 50sp bold text and an 80 pixel
     * minimum image height. getView sets the text back to 20sp normal when a row is rebound, so
     * the change lasts only until rows are redrawn.
     */
    private void updateFavoriteViews() {
        // Only when connected and in secondary mode
        if (modeManager.available && modeManager.mode == modeManager.MODE_SECONDARY) {
            for (int i = 0; i <= favoritesList.getLastVisiblePosition() - favoritesList.getFirstVisiblePosition(); i++) {

                // Enlarge the image
                ImageView iv = (ImageView) favoritesList.getChildAt(i).findViewById(R.id.fav_cell_imageview);
                iv.setMinimumHeight(80);


                TextView tv = (TextView) favoritesList.getChildAt(i).findViewById(R.id.preset_name_textview_fav);

                tv.setTextSize(50);
                tv.setTypeface(null, Typeface.BOLD);
                tv.invalidate();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Get the Mode / Preset Managers
        modeManager = ModeState.getInstance();
        presetManager = SentIndicator.getInstance();

        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.favorites_presets, container, false);

        // Get ListView and prepare the adapter
        favoritesList = (TouchInterceptor) view.findViewById(R.id.favorites_preset_list);
        // initAdapter needs favoritesList to be set first, since it attaches the listener and the
        // adapter to it.
        initAdapter();

        // ListView item on press
        favoritesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Flurry Analytics
                AppController.logFlurryEvent("Favorites", "used", favorites.get(position));

                // Send the request
                if (!modeManager.available || modeManager.mode == modeManager.MODE_PRIMARY) {

                    // Detail view
                    android.support.v4.app.Fragment fragment = com.peldadex.performv.Preset.newInstance(favorites.get(position));
                    // The detail fragment shows its own menu while this fragment's menu is turned
                    // off; the back stack entry lets Back return to this list.
                    fragment.setHasOptionsMenu(true);
                    FavoritesFragment.this.setHasOptionsMenu(false);

                    android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.addToBackStack(null);
                    ft.replace(R.id.fragment_mainLayout, fragment).commit();

                } else {
                    ((AppController) getActivity().getApplication()).sendPreset(favorites.get(position));

                    // Show selection indicator
                    for (int i = 0; i <= favoritesList.getLastVisiblePosition() - favoritesList.getFirstVisiblePosition(); i++) {
                        // Fades out the row of the previously sent preset, because presetName is
                        // only replaced below; presetReceiver later fades in the row that matches
                        // the new name.
                        TextView tv = (TextView) favoritesList.getChildAt(i).findViewById(R.id.preset_name_textview_fav);
                        if (tv.getText().toString().equals(presetManager.presetName)) {
                            ImageView iv = (ImageView) favoritesList.getChildAt(i).findViewById(R.id.fav_cell_imageview);
                            presetManager.fadeOut(iv, tv);
                        }
                    }
                    // Set after the loop so that the loop above targets the old row.
                    SentIndicator.getInstance().presetName = favorites.get(position);
                }
            }
        });

        // Prepare the views according to the mode.
        updateFavoriteViews();

        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        FavoritesStore favoritesStore = new FavoritesStore(getActivity());
        super.onPrepareOptionsMenu(menu);
        MenuItem modeToggle = menu.findItem(R.id.pv_mode_fav_menu_item);
        MenuItem editMode = menu.findItem(R.id.favorites_edit_menu_item);

        //Set Mode icon of ActionBar
        if (ModeState.getInstance().available) {
            // The mode toggle shows only while ModeState reports available; a solid bolt marks
            // secondary mode.
            if (modeManager.mode == modeManager.MODE_PRIMARY) {
                modeToggle.setIcon(R.drawable.lightning_bolt);
            } else {
                modeToggle.setIcon(R.drawable.lightning_bolt_solid);
            }
            modeToggle.setVisible(true);
        } else {
            modeToggle.setVisible(false);
        }
        modeToggle.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        //Set Edit icon on actionBar
        editMode.setIcon(R.drawable.edit);
        editMode.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        editMode.setVisible(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Favorites");
        // Rebuilds the adapter whenever the menu is created, which also drops any selection mode
        // in progress.
        initAdapter();

        inflater.inflate(R.menu.favorites_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.pv_mode_fav_menu_item: {
                // Flipping the shared mode and notifying the adapter makes getView redraw rows
                // with or without the large text and check mark. A mode other than these two
                // leaves everything unchanged, but the item still counts as handled.
                if (modeManager.mode == modeManager.MODE_PRIMARY) {
                    //Toggle Favorites PV Icon
                    item.setIcon(R.drawable.lightning_bolt_solid);
                    modeManager.mode = modeManager.MODE_SECONDARY;
                    adapter.notifyDataSetChanged();
                } else if (modeManager.mode == modeManager.MODE_SECONDARY) {
                    //Toggle Favorites PV Icon
                    item.setIcon(R.drawable.lightning_bolt);
                    modeManager.mode = modeManager.MODE_PRIMARY;
                    adapter.notifyDataSetChanged();
                }
                result = true;
                return result;
            }
            case R.id.favorites_edit_menu_item: {
                FavoritesStore favoritesStore = new FavoritesStore(getActivity());
                // A tap on the edit item while in selection mode deletes every checked name; each
                // remove saves to preferences and drops only the first matching entry.
                if (adapter.selectionMode) {
                    // Delete mode has been activated. Perform deletion.
                    for (String preset : adapter.selectedPresets)
                        favoritesStore.remove(getActivity(), preset);
                    ArrayList<String> presets = favoritesStore.getFavorites();
                    favorites = presets;
                    FavoritesAdapter adapter_local = adapter;

                    ArrayList<String> presets_local = presets;
                    // The adapter's own list is refilled in place rather than replaced, since
                    // favorites now refers to the new list from the store.
                    adapter_local.presets.clear();
                    adapter_local.presets.addAll(presets_local);
                    adapter_local.notifyDataSetChanged();

                    // Exit delete mode.
                    adapter.setSelectionMode(false);
                    item.setIcon(R.drawable.edit);
                } else {
                    // Enter delete mode; this clears the adapter's selection.
                    adapter.setSelectionMode(true);
                    item.setIcon(R.drawable.edit_finish);
                }
                // Redraws in both cases so rows show or hide their delete toggles.
                adapter.notifyDataSetChanged();
                result = true;
                return result;
            }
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

        // Register receivers
        IntentFilter intentFilter = new IntentFilter("com.peldadex.performv.PV_CONNECTION_CHANGE");
        // Both receivers listen on the local broadcast manager, so only broadcasts sent within
        // this app reach them; onStop removes them from the same process-wide instance.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(favoritesReceiver, intentFilter);
        IntentFilter intentFilter2 = new IntentFilter("com.peldadex.performv.PRESET_RECEIVED");
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(presetReceiver, intentFilter2);

        // Update the list, just in case.
        FavoritesStore fs = new FavoritesStore(getActivity());
        // Reloads from the store so the list matches what is currently saved.
        favorites = fs.getFavorites();
        adapter.setPresets(favorites);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregister receivers
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(favoritesReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(presetReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving while in selection mode removes the drag listener, so reordering stays off until
        // initAdapter sets it again.
        if (adapter.selectionMode)
            favoritesList.setDropListener(null);
    }

}
