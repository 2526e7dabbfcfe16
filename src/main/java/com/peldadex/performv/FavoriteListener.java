/*
 * Callback that receives a preset's name and whether it was added or removed.
 */
package com.peldadex.performv;

public interface FavoriteListener {
    void onFavoriteChanged(String presetName, boolean added);
}
