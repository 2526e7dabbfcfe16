/*
 * Shows a grid of genre icons with labels and, through GenreItemClickListener, opens a genre's
 * preset list when a cell is tapped. After the first layout it moves the grid to more columns
 * until all cells fit within the grid's height. It also shows the shared mode toggle in the action
 * bar while ModeState reports available, and refreshes the menu when the connection changes.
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
import android.widget.GridView;

import com.peldadex.performvk.R;

public final class GenreFragment extends BaseFragment {

    /**
     * genreNames, genreLabels and genreIcons are parallel arrays: the grid position indexes all
     * three, so they must keep the same length and order, 14 entries each.
     */
    String[] genreNames = {"POP", "ROCK", "ALTERNATIVE", "COUNTRY", "HIPHOP_RAP", "DANCE",
            "ECHO", "DOUBLING", "REVERB", "HARMONY", "HARDTUNE", "MEGAPHONE", "EXTREME", "CHARACTER"};
    String[] genreLabels = {"Pop", "Rock", "Alternative", "Country", "Hip Hop / Rap", "Dance/EDM",
            "Echo", "Double", "Reverb", "Harmony", "HardTune", "Megaphone", "Extreme", "Character"
    };
    int[] genreIcons = new int[]{
            R.drawable.pop, R.drawable.rock, R.drawable.alternative, R.drawable.cowboyboot, R.drawable.boombox, R.drawable.dance,
            R.drawable.water_drop, R.drawable.two_heads, R.drawable.icon_sync, R.drawable.hitler_and_friend, R.drawable.sunglasses,
            R.drawable.megaphone, R.drawable.projector, R.drawable.mouse
    };

    private GridView genreGrid;
    private ModeState modeManager;

    private IconGridAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View genreMenu = inflater.inflate(R.layout.genre, container, false);

        adapter = new IconGridAdapter(getActivity(), genreLabels, genreIcons);

        genreGrid = (GridView) genreMenu.findViewById(R.id.gridview);
        genreGrid.setNumColumns(3);
        genreGrid.setAdapter(adapter);
        genreGrid.setOnItemClickListener(new GenreItemClickListener(this));

        // Posted so it runs after the grid has been laid out, when its size and the first cell's
        // size are known.
        genreGrid.post(new Runnable() {
            @Override
            public void run() {
                // Get the dimensions necessary for resizing.
                float ratio = (float) adapter.firstView.getHeight() / adapter.firstView.getWidth();
                if (ratio < 0.1F)
                    ratio = 1.0F;
                int width = genreGrid.getWidth();
                int height = genreGrid.getHeight();
                int numItems = genreIcons.length;
                int numCols = genreGrid.getNumColumns();

                // Calculate how big the cells will appear at the current
                // number of columns.
                double totalHeight =
                        ((width / numCols) * ratio) * Math.ceil(((double) numItems) / numCols);

                // We want the total height to fit within the container.
                // If it does not, keep adding columns.
                while(totalHeight > height) {
                    // Example: width 900, height 1200, ratio 1 and 3 columns give 300 × ceil(14/3)
                    // = 300 × 5 = 1500, which is too tall; 4 columns give 225 × ceil(14/4) = 225 ×
                    // 4 = 900, which fits, so 4 is kept. width / numCols is integer division.
                    numCols++;
                    totalHeight = ((width / numCols) * ratio)
                            * Math.ceil(((double) numItems) / numCols);
                }

                // If the number of columns is different than the number of
                // columns at the start of this function, invalidate view.
                if (numCols != genreGrid.getNumColumns()) {
                    // The column count only ever grows here; the grid keeps 3 columns when the
                    // cells already fit.
                    genreGrid.setNumColumns(numCols);
                    genreGrid.invalidate();
                }
            }
        });

        return genreMenu;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // modeManager is set here, before onCreateView and the menu callbacks read it.
        super.onCreate(savedInstanceState);

        hidden = false;
        // Get the Mode / Preset Managers
        modeManager = ModeState.getInstance();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem modeToggle = menu.findItem(R.id.pv_mode_empty_menu_item);

        //Set Mode icon of ActionBar
        if (ModeState.getInstance().available) {
            // The toggle shows only while ModeState reports available; a solid bolt marks
            // secondary mode.
            if (modeManager.mode == modeManager.MODE_PRIMARY)
                modeToggle.setIcon(R.drawable.lightning_bolt);
            else
                modeToggle.setIcon(R.drawable.lightning_bolt_solid);
            modeToggle.setVisible(true);
        } else modeToggle.setVisible(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.empty_menu, menu);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Genre");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the mode item is handled here; other items return false so other handlers can take
        // them.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.pv_mode_empty_menu_item:

                if (modeManager.mode == modeManager.MODE_PRIMARY) {
                    //Toggle Favorites PV Icon
                    item.setIcon(R.drawable.lightning_bolt_solid);
                    // Switches the shared ModeState, which the favorites list also reads when
                    // drawing its rows.
                    modeManager.mode = modeManager.MODE_SECONDARY;
                } else if (modeManager.mode == modeManager.MODE_SECONDARY) {
                    //Toggle Favorites PV Icon
                    item.setIcon(R.drawable.lightning_bolt);
                    modeManager.mode = modeManager.MODE_PRIMARY;
                }
                break;
            default:
                result = false;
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
        // Under the name presetReceiver this listens only for connection changes; onStop removes
        // it.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(presetReceiver, intentFilter);

    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregister receivers
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(presetReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Invalidating the menu makes onPrepareOptionsMenu show or hide the mode toggle for the new
     * connection state.
     */
    private BroadcastReceiver presetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // V connection changed
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Invalidate Action Bar (update labels)
                    getActivity().invalidateOptionsMenu();
                }
            });
        }
    };
}
