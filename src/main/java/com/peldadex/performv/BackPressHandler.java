package com.peldadex.performv;

// Back-arrow handling for fragments
public interface BackPressHandler {
    /**
     * Returns true when the back press was handled.
     */
    boolean onBackPressed();
}
