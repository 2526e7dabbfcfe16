/*
 * Keeps the favorite preset names as a JSON array string under one key in private shared
 * preferences. New names are appended to the end of the array and getFavorites reads it backwards,
 * so the newest favorite comes first. Loading drops names the data manager no longer has, and
 * every change is written back through save.
 */
package com.peldadex.performv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings("CanBeFinal")
public final class FavoritesStore {
    JSONArray favorites;
    private static final String FAVORITE = "Favorite";

    // Returns a copy without the given index, or the original array on failure.
    private static JSONArray removeAt (int index, JSONArray oldArray) {
        JSONArray newLogs = new JSONArray();
        try {
            for (int i = 0; i < oldArray.length(); i++)
                if (i != index)
                    newLogs.put(oldArray.get(i));
            return newLogs;
        } catch (JSONException e) {
            // the original array is returned
        }
        return oldArray;
    }

    private static JSONArray filterAvailable (JSONArray oldLog, Context context) {
        AppController applicationContext =
                (AppController) context.getApplicationContext();
        JSONArray updatedArray = oldLog;
        String presetName;

        try {
            // Walks from the end so that removing index i leaves the lower indexes of updatedArray
            // matching oldLog. For [A,B,C] with B missing, i=2 keeps C, i=1 removes B giving
            // [A,C], and i=0 keeps A.
            for (int i = oldLog.length()-1; i >= 0; i--) {
                presetName = oldLog.getString(i);
                if (!applicationContext.dataManager.hasPreset(presetName))
                    updatedArray = removeAt(i, updatedArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return updatedArray;
    }

    /**
     * A missing or unparsable stored value leaves an empty array. The filtered array is only
     * written back on the next save.
     */
    public FavoritesStore (Context context) {
        // Read the preferences from storage
        favorites = new JSONArray();
        SharedPreferences shared_preferences = context.getSharedPreferences("FavoritesPreferences", Context.MODE_PRIVATE);
        String stored = shared_preferences.getString(FAVORITE, null);
        if (stored != null) {
            try {
                JSONArray filtered = filterAvailable(new JSONArray(stored), context);
                if (filtered != null) favorites = filtered;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public ArrayList<String> getFavorites() {
        ArrayList<String> favorites = new ArrayList<>();
        try {
            for (int i = this.favorites.length() - 1; i >= 0; i--)
                favorites.add(this.favorites.getString(i));
        } catch (JSONException e) {
            // the names read so far are returned
        }
        return favorites;
    }

    @SuppressLint("CommitPrefEdits")
    final void save (Context context) {
        SharedPreferences shared_preferences = context.getSharedPreferences("FavoritesPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared_preferences.edit();
        editor.putString(FAVORITE, favorites.toString());
        // commit writes synchronously, so the preferences are stored before the method returns.
        editor.commit();
    }

    public void add(Context context, String preset_name) {
        AppController.logFlurryEvent("addFavorite", "fav", preset_name);
        // Duplicates are not checked here, so adding a name already present stores it twice.
        favorites.put(preset_name);
        save(context);
    }

    /**
     * str must not be null, since equals is called on it.
     */
    public boolean contains (String str) {
        try {
            for (int i = 0; i < favorites.length(); i++)
                if (str.equals(favorites.getString(i)))
                    return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void remove (Context context, String presetName) {
        try {
            for (int index = 0; index < favorites.length(); index++)
                if (presetName.equals(favorites.getString(index))) {
                    // Only the first matching entry is removed, so a name stored twice needs two
                    // calls; a name that is not present leaves the stored value unchanged.
                    favorites = removeAt(index, favorites);
                    save(context);
                    break;
                }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
