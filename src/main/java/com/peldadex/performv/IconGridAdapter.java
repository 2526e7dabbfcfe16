/*
 * Feeds a grid where cell i shows labels[i] with image resource Imageid[i]. The cell count comes
 * from labels alone, getItem always returns null and every id is 0, so callers work with positions
 * only. The cell last bound for position 0 is kept in firstView.
 */
package com.peldadex.performv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldadex.performvk.R;

public final class IconGridAdapter extends BaseAdapter {

    private Context context;
    private final String[] labels;
    private final int[] Imageid;

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    /**
     * Replaced each time position 0 is bound, including when a recycled view is reused for it.
     */
    View firstView;

    public IconGridAdapter(Context context, String[] labelList, int[] imageIdList) {
        this.context = context;
        Imageid = imageIdList;
        labels=labelList;
    }

    @Override
    public int getCount() {
        // Imageid needs at least this many entries, or getView throws
        // ArrayIndexOutOfBoundsException for the extra positions.
        return labels.length;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView;

        // A new cell is inflated only when there is no recycled convertView; either way it gets
        // this position's label and image.
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.grid_single, null);
        } else {
            rowView = convertView;
        }
        TextView textView = (TextView) rowView.findViewById(R.id.grid_text);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.grid_image);
        textView.setText(labels[position]);
        imageView.setImageResource(Imageid[position]);

        if (position == 0) {
            firstView = rowView;
        }

        return rowView;
    }

}
