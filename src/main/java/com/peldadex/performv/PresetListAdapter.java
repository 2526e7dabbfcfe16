/*
 * Binds one row per preset name. The favorite button's icon follows FavoritesStore, and the sent
 * marker plus bold text appear on the row whose name equals SentIndicator.presetName, but only
 * while a mode is available. Tapping the favorite button toggles the name in FavoritesStore and,
 * when syncEnabled is true, reports the new state to remoteSync. ArrayAdapter is given the same
 * list, so positions here and in the fragments match.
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

import com.peldadex.performvk.R;

import java.util.ArrayList;

public final class PresetListAdapter extends ArrayAdapter<String> {

    private ArrayList<String> presets;
    Context context;

    /**
     * remoteSync is only called while this is true, so it has to be set before sync is enabled.
     */
    boolean syncEnabled = false;
    FavoriteListener remoteSync;
    FavoritesStore favorites;
    SentIndicator sender;
    ModeState mode;

    public PresetListAdapter(ArrayList<String> data, Context context) {
        super(context, R.layout.row_cell, data);
        favorites = new FavoritesStore(context);
        sender = SentIndicator.getInstance();
        mode = ModeState.getInstance();

        presets = data;
        this.context = context;
    }

    private static class ViewHolder {
        TextView nameView;
        Button favoriteButton;
        ImageView sentImage;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final String presetName = presets.get(position);

        ViewHolder viewHolder = new ViewHolder();

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_cell, parent, false);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.preset_name_textview);
            viewHolder.favoriteButton = (Button) convertView.findViewById(R.id.favoriteButton);
            viewHolder.sentImage = (ImageView) convertView.findViewById(R.id.presetSentImage);
        }

        // Views are looked up on every call, so a recycled row is fully rebound for the new name.
        TextView presetTextView = (TextView) convertView.findViewById(R.id.preset_name_textview);
        presetTextView.setText(presetName);

        // favorites button
        if (favorites.contains(presetName)) {
            // The icon is chosen from the store each time the row is bound, so it reflects changes
            // made on other screens.
            Button favoriteButton = (Button) convertView.findViewById(R.id.favoriteButton);
            favoriteButton.setBackground(getContext().getResources().getDrawable(R.drawable.favorites_filled_small));
        } else {
            Button favoriteButton = (Button) convertView.findViewById(R.id.favoriteButton);
            favoriteButton.setBackground(getContext().getResources().getDrawable(R.drawable.favorite_smaller));
        }

        ImageView heart = (ImageView) convertView.findViewById(R.id.presetSentImage);
        // The marker shows only when a mode is available and the sent name is non-empty and equal
        // to this row's name; otherwise it is hidden and the text reset to normal, which also
        // clears recycled rows.
        if (mode.available &&
                !(sender.presetName.isEmpty()) &&
                sender.presetName.equals(presetName)) {

            heart.setVisibility(View.VISIBLE);
            presetTextView.setTypeface(null, Typeface.BOLD);

        } else {
            heart.setVisibility(View.INVISIBLE);
            presetTextView.setTypeface(null, Typeface.NORMAL);
        }

        // A new listener is set on every bind. It reads the name from the row's TextView when
        // clicked rather than capturing presetName, so it acts on whatever the row shows at that
        // moment.
        convertView.findViewById(R.id.favoriteButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup row = (ViewGroup) v.getParent();
                Button favoriteButton = (Button) v;
                CharSequence presetName = ((TextView) row.findViewById(R.id.preset_name_textview)).getText();
                // The toggle changes the icon first, then the store, then reports the new state to
                // remoteSync: false when the name is removed, true when it is added.
                if (favorites.contains(presetName.toString())) {
                    favoriteButton.setBackground(getContext().getResources().getDrawable(R.drawable.favorite_smaller));
                    favorites.remove(getContext(), presetName.toString());
                    if (syncEnabled) {
                        remoteSync.onFavoriteChanged(presetName.toString(), false);
                    }

                } else {
                    favoriteButton.setBackground(getContext().getResources().getDrawable(R.drawable.favorites_filled_small));
                    favorites.add(getContext(), presetName.toString());
                    if (syncEnabled) {
                        remoteSync.onFavoriteChanged(presetName.toString(), true);
                    }
                }
            }
        });

        // Return the completed view to render on screen
        return convertView;
    }
}
