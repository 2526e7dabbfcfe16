/*
 * Base for the app's fragments: it carries a public hidden flag and answers back presses by
 * delegating to a new BackNavigator built for this fragment.
 */
package com.peldadex.performv;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment implements BackPressHandler {
    public boolean hidden = false;
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onBackPressed() {
        BackNavigator navigator = new BackNavigator(this);
        return navigator.navigateBack();
    }
}
