/*
 * Opens the preset list for a tapped genre. The grid position picks the genre's name and label
 * from GenreFragment's parallel arrays, and a GenrePresetsFragment is built with them. The genre
 * fragment's menu is then turned off, and the new fragment replaces the main layout with a back
 * stack entry so Back returns to the grid.
 */
package com.peldadex.performv;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.peldadex.performvk.R;

final class GenreItemClickListener implements AdapterView.OnItemClickListener {

    final GenreFragment genreFragment;

    GenreItemClickListener(GenreFragment genreFragment) {
        this.genreFragment = genreFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // Detail view
        GenrePresetsFragment fragment = GenrePresetsFragment.newInstance(genreFragment.genreNames[position], genreFragment.genreLabels[position]);
        fragment.setHasOptionsMenu(true);
        genreFragment.setHasOptionsMenu(false);
        Bundle bundle = new Bundle();
        // The same name and label are also passed as arguments under the keys Genre and
        // GenreVisible.
        bundle.putString("Genre", genreFragment.genreNames[position]);
        bundle.putString("GenreVisible", genreFragment.genreLabels[position]);
        fragment.setArguments(bundle);

        AppController.logFlurryEvent ("GenreSelect", "selected", genreFragment.genreNames[position]);

        android.support.v4.app.FragmentTransaction ft = genreFragment.getFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        ft.replace(R.id.fragment_mainLayout, fragment).commit();
    }
}
