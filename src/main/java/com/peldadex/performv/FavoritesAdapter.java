/*
 * Builds one list row per favorite preset name. Two things change how a row looks. In delete
 * selection mode, each row shows a toggle that adds or removes its name from selectedPresets. In
 * the shared ModeState's secondary mode, the row naming the preset held by SentIndicator gets a
 * check mark and bold text. Rows are recycled, so getView first resets every view it touches and
 * then applies the branch for the current mode. Callers change presets or selection mode and then
 * call notifyDataSetChanged to redraw.
 */
package com.peldadex.performv;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peldadex.performvk.R;

import java.util.ArrayList;

public final class FavoritesAdapter extends ArrayAdapter<String> {
    /**
     * Names shown, in display order; getCount reads this list, so replacing it in setPresets
     * changes the row count.
     */
    ArrayList<String> presets;
    /**
     * Names whose delete toggle is checked; the fragment removes these from the store when it
     * leaves selection mode.
     */
    ArrayList<String> selectedPresets;
    boolean selectionMode;

    private int cellMinHeight = 150;
    private int cellHeight;
    private int textSize = 16;
    private int largeTextSize = 20;

    Context context;

    SentIndicator presetManager;
    ModeState modeManager;


    public FavoritesAdapter(ArrayList<String> presets, Context context) {
        super(context, R.layout.favorite_cell, presets);

        this.context = context;
        this.presets = presets;
        
        selectedPresets = new ArrayList<String>();
        // Both managers are shared single instances, so changes to the mode or the sent name made
        // elsewhere show on the next redraw.
        presetManager = SentIndicator.getInstance();
        modeManager = ModeState.getInstance();
    }

    // Set the presets to display.
    public void setPresets(ArrayList<String> presets) {
        this.presets = presets;
        this.notifyDataSetChanged();
    }

    // Enter or leave the delete selection mode; entering clears the selection.
    public void setSelectionMode(boolean activate) {
        if (activate)
            selectedPresets.clear();
        // This does not redraw by itself; the fragment calls notifyDataSetChanged after switching,
        // so every visible row picks up the new mode.
        selectionMode = activate;
    }

    @Override
    public int getCount() {
        return presets.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final String presetName = presets.get(position);
        ViewHolder viewHolder = new ViewHolder();

        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.favorite_cell, parent, false);

            viewHolder.name = (TextView) view.findViewById(R.id.preset_name_textview_fav);
            viewHolder.cellImage = (ImageView) view.findViewById(R.id.fav_cell_imageview);
            viewHolder.deleteButton = (ToggleButton) view.findViewById(R.id.delete_button);

            cellHeight = view.getHeight();
        }

        // Get the views
        ImageView imageView = (ImageView) view.findViewById(R.id.fav_cell_imageview);
        TextView tvPresetName = (TextView) view.findViewById(R.id.preset_name_textview_fav);
        tvPresetName.setText(presetName);

        // name and tvPresetName are the same TextView, and cellImage and imageView are the same
        // ImageView, so the reset below undoes whatever the branches set for an earlier preset in
        // a recycled row.
        TextView name = (TextView) view.findViewById(R.id.preset_name_textview_fav);
        ImageView cellImage = (ImageView) view.findViewById(R.id.fav_cell_imageview);
        Button delete = (Button) view.findViewById(R.id.delete_button);

        // Reset the cell's state
        name.setTextSize(textSize);
        name.setTypeface(null, Typeface.NORMAL);
        name.setPadding(5, 0, 0, 0);
        cellImage.setBackground(view.getResources().getDrawable(R.drawable.checkmark_white));
        cellImage.setVisibility(View.INVISIBLE);
        delete.setVisibility(View.INVISIBLE);

        if (selectionMode) {
            // Display the delete (and reorder) options
            tvPresetName.setPaddingRelative(90, 0, 0, 0);
            // The toggle shifts the name right by 90 pixels of start padding while it is shown.
            ToggleButton delete2 = (ToggleButton) view.findViewById(R.id.delete_button);
            // setChecked does not fire the click listener, so clearing the toggle here leaves
            // selectedPresets untouched; the loop below checks it again if this name is already
            // selected, which keeps the state right when rows scroll and are reused.
            delete2.setChecked(false);
            delete2.setVisibility(View.VISIBLE);
            delete2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToggleButton b = (ToggleButton) v;
                    // The toggle has already flipped when onClick runs, so isChecked is the new
                    // state; a name listed twice is added once per checked row, and remove drops
                    // one entry.
                    if (b.isChecked())
                        selectedPresets.add(presetName);
                    else
                        selectedPresets.remove(presetName);
                }
            });

            // Add another icon to signify reordering
            imageView.setBackground(view.getResources().getDrawable(R.drawable.reorder));
            imageView.setVisibility(View.VISIBLE);
            for (int index = 0; index < selectedPresets.size(); index++)
                if (selectedPresets.get(index).equals(presetName))
                    delete2.setChecked(true);

        } else if (modeManager.available && modeManager.mode == modeManager.MODE_SECONDARY) {
            // Check mark the preset in View Mode
            imageView.setBackground(view.getResources().getDrawable(R.drawable.checkmark_big));
            // In secondary mode every row uses the larger text size, 20 instead of 16.
            tvPresetName.setTextSize(largeTextSize);
            tvPresetName.setTypeface(null, Typeface.NORMAL);

            // Only the row equal to the last sent preset name gets the visible check mark and bold
            // text; an empty name marks no row.
            if (!presetManager.presetName.isEmpty() && (presetManager.presetName.equals(presetName))) {
                imageView.setVisibility(View.VISIBLE);
                tvPresetName.setTypeface(null, Typeface.BOLD);
            }
        }

        return view;
    }

    private static final class ViewHolder {
        TextView name;
        ImageView cellImage;
        ToggleButton deleteButton;
    }
}
