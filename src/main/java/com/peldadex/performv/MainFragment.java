/*
 * Hosts a row of six section buttons and the layout that each section screen is placed in, and
 * switches sections by replacing that layout's fragment after emptying the back stack.
 * onCreateView wires every button to onClick, onActivityCreated shows the Home search screen on a
 * fresh start, and onClick maps each button id to a new section fragment. The activity reaches the
 * shown screen through handleBackPressed and refreshNewsImages, both of which look up whatever
 * fragment currently fills the main layout.
 */
package com.peldadex.performv;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldadex.performvk.R;

/**
 * The main screen: a row of section buttons and the layout that every screen is shown in.
 */
public final class MainFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        // The ids must match buttons in fragment_main; a missing one makes findViewById return
        // null and the loop throw.
        int[] buttons = {R.id.section_home, R.id.section_genres, R.id.section_songs,
                R.id.section_new, R.id.section_recents, R.id.section_favorites};
        for (int id : buttons) {
            view.findViewById(id).setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A non-null bundle means the fragment manager restores the earlier screen itself, and
        // showing Home here would replace it.
        if (savedInstanceState == null) {
            showSection(new SearchFragment());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.section_genres:
                showSection(new GenreFragment());
                break;
            case R.id.section_songs:
                showSection(new SongPresetsFragment());
                break;
            case R.id.section_new:
                showSection(new NewPresetsFragment());
                break;
            case R.id.section_recents:
                showSection(new RecentsFragment());
                break;
            case R.id.section_favorites:
                showSection(new FavoritesFragment());
                break;
            // section_home and any unlisted id both land on Home.
            default:
                showSection(new SearchFragment());
                break;
        }
    }

    /**
     * Clears the back stack and shows the section with its options menu.
     */
    private void showSection(Fragment section) {
        FragmentManager manager = getFragmentManager();
        // Popping every entry first means a section switch never leaves earlier screens to go back
        // to; with an empty stack the pop is skipped.
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // Set before the commit so the new section adds its menu items once it is attached.
        section.setHasOptionsMenu(true);
        manager.beginTransaction().replace(R.id.fragment_mainLayout, section).commit();
    }

    private Fragment shownScreen() {
        return getFragmentManager().findFragmentById(R.id.fragment_mainLayout);
    }

    /**
     * Hands the back press to the screen shown, when it handles back presses.
     */
    public boolean handleBackPressed() {
        Fragment shown = shownScreen();
        // False when the shown screen is not a BackPressHandler or declines the press, so the
        // caller falls back to its own handling.
        return shown instanceof BackPressHandler && ((BackPressHandler) shown).onBackPressed();
    }

    /**
     * Gives the Home screen's news reel the current news images.
     */
    public void refreshNewsImages() {
        Fragment shown = shownScreen();
        // Only acts on Home once its reel exists; on any other screen nothing happens.
        if (shown instanceof SearchFragment && ((SearchFragment) shown).newsReel != null) {
            ((SearchFragment) shown).newsReel.setAdapter(new NewsPagerAdapter(getActivity(),
                    ((AppController) getActivity().getApplication()).settingsManager.getNewsImages()));
        }
    }
}
