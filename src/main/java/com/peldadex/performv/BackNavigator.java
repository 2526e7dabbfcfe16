package com.peldadex.performv;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.peldadex.performvk.R;

/**
 * Goes back one screen inside the main layout, handing the options menu back to the screen that
 * is shown again.
 */
public final class BackNavigator {
    private final Fragment fragment;

    public BackNavigator(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * False when there is nothing to go back to, so the activity may finish.
     */
    public boolean navigateBack() {
        FragmentManager manager = fragment.getFragmentManager();
        // A fragment with no manager counts as having nothing to go back to.
        if (manager == null || manager.getBackStackEntryCount() == 0) {
            return false;
        }
        // The pop is synchronous, so the lookup below finds the screen now shown and not the one
        // just removed.
        manager.popBackStackImmediate();
        Fragment shown = manager.findFragmentById(R.id.fragment_mainLayout);
        if (shown != null) {
            shown.setHasOptionsMenu(true);
        }
        return true;
    }
}
