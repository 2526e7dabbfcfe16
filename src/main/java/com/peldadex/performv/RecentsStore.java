/*
 * Keeps recently chosen preset names, oldest first, as a JSON array string in private shared
 * preferences. The constructor loads the list and drops names the data manager no longer has, but
 * does not save the pruned list. addRecent appends a name and saves the list, and getRecents
 * returns the names newest first.
 */
package com.peldadex.performv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

// Recents Store --
// This class holds the code for the local storage of things you've recently selected
public final class RecentsStore {
    JSONArray recents;

    public RecentsStore(Context context) {
        recents = new JSONArray();

        SharedPreferences recentsPrefs = context.getSharedPreferences("RecentsPreferences", Context.MODE_PRIVATE);
        String recentual = recentsPrefs.getString("Recent", null);

        if (recentual != null) {
            try {
                JSONArray real = removeMissingPresets(new JSONArray(recentual), context);
                if (real != null) {
                    recents = real;
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copy without index 0, the oldest name. On a read error the original array is returned
     * unchanged.
     */
    private static JSONArray removeOldest(JSONArray aray) {
        JSONArray array = new JSONArray();

        try {
            for (int i = 0; i < aray.length(); i++) {
                if (i != 0) {
                    array.put(aray.get(i));
                }
            }
        }
        catch (JSONException e) {
            array = aray;
        }

        return array;
    }

    // Copy of the array without the entry at the given index
    private static JSONArray removeAt(JSONArray source, int index) throws JSONException {
        JSONArray array = new JSONArray();

        for (int i = 0; i < source.length(); i++) {
            if (i != index) {
                array.put(source.get(i));
            }
        }

        return array;
    }


    private static JSONArray removeMissingPresets(JSONArray array, Context context) {
        try {
            // Walks from the end so removing index i does not shift entries not yet checked. On a
            // read error the removals made so far are kept.
            for (int i = array.length() - 1; i >= 0; i--) {
                if (!((AppController)context.getApplicationContext()).dataManager.hasPreset(array.getString(i))) {
                    array = removeAt(array, i);
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return array;
    }


    public ArrayList<String> getRecents() {
        ArrayList<String> realRecents = new ArrayList<>();

        try {
            // Reversed so the newest name, stored last, comes first.
            for (int i = recents.length()-1; i >= 0; i--) {
                realRecents.add(recents.getString(i));
            }
        }
        catch (JSONException e) {
            // the names read so far are returned
        }

        return realRecents;
    }

    public void addRecent(Context context, String name) {
        try {
            // Only an immediate repeat of the latest name is skipped. A name used earlier is
            // appended again, so the list can hold duplicates.
            if (recents.length() != 0 && recents.get(recents.length() - 1).equals(name)) {
                return;
            }
        }
        catch (JSONException e) {
            return;
        }

        // Trimming happens before the append. At 50 entries nothing is removed and the list grows
        // to 51; at 51 the oldest goes and the append brings it back to 51, so the cap is 51.
        if (recents.length() > 50) {
            recents = removeOldest(recents);
        }

        recents.put(name);

        SharedPreferences recentsPrefs = context.getSharedPreferences("RecentsPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor recentsEditor = recentsPrefs.edit();
        recentsEditor.putString("Recent", recents.toString());
        // commit writes synchronously, so the next store that is built reads this list.
        recentsEditor.commit();
    }
}
