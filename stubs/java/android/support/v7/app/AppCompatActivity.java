// Stand-in for appcompat-v7's AppCompatActivity, which no registry serves: the support library's
// FragmentActivity, with the platform action bar as the support action bar.
package android.support.v7.app;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.view.Window;

public class AppCompatActivity extends FragmentActivity {
    /**
     * Gives the platform ActionBar, where appcompat returns its own support ActionBar class.
     */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }

    /**
     * As appcompat: a prepared options menu stays in the action bar when none of its items is
     * visible. FragmentActivity answers false then, and the window drops the menu for good.
     */
    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        boolean prepared = super.onPreparePanel(featureId, view, menu);
        return prepared || featureId == Window.FEATURE_OPTIONS_PANEL && menu != null;
    }
}
