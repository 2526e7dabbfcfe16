/*
 * Hosts the main fragment in its container and registers itself as AppController's currentActivity
 * while resumed. It clears that field when paused or destroyed, and lets the fragment handle back
 * presses first.
 */
package com.peldadex.performv;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.peldadex.performvk.R;

public class MainActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {

    /**
     * Set on both onCreate paths, new or restored, because onBackPressed calls it.
     */
    MainFragment mainFragment;

    /**
     * Clears the shared field only if it still points here, so an activity that resumed meanwhile
     * stays registered.
     */
    private void clearCurrentActivity(){
        if (this.equals(((AppController)getApplicationContext()).currentActivity)){
            ((AppController)getApplicationContext()).currentActivity = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        getSupportFragmentManager().addOnBackStackChangedListener(this);
        getSupportActionBar();

        if (savedInstanceState == null) {
            mainFragment = new MainFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, mainFragment).commit();
        }else{
            // After recreation the fragment manager restores the fragment, and the one in the
            // container is the main fragment.
            mainFragment = (MainFragment)getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    public void onBackStackChanged() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((AppController)getApplicationContext()).currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        clearCurrentActivity();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        clearCurrentActivity();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // A true result means the fragment consumed the press; otherwise the default back
        // behaviour runs.
        if (! mainFragment.handleBackPressed()) {
            super.onBackPressed();
        }
    }
}
