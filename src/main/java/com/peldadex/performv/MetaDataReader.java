package com.peldadex.performv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to interact with the metaData file.
 *
 * The metaData file is a JSON file describing all presets, artists, and genres
 */

public final class MetaDataReader {

    /**
     * Root object of metaData.json. It is empty if the file could not be read or parsed, and every
     * getter below then gives its default.
     */
    public JSONObject metaData;
    Context context;


    ///// Public methods
    ///// ------------------------------------------------------------------

    public MetaDataReader(Context con) {
        context = con;
        metaData = readMetaData();
    }

    // Reads the current version's file again
    public void reload() {
        metaData = readMetaData();
    }

    // Helper to read the file into a JSONObject
    public JSONObject readMetaData() {
        JSONObject data = new JSONObject();
        FileInputStream fin = null;
        try {
            AppController app = (AppController) context;
            File metaDataFile = new File(app.getMetadataPath(app.getMetadataVersion()) + "/metaData.json");

            fin = new FileInputStream(metaDataFile);
            String dataString = IOUtils.toString(fin); // convert stream -> string
            data = new JSONObject(dataString);
            fin.close();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(fin);
        }

        return data;
    }

    // Check if a preset exists
    public boolean hasPreset(String presetName) {
        boolean toRet = false;

        try {
            JSONObject presetListOJO = metaData.getJSONObject("Presets");
            toRet = presetListOJO.has(presetName);
        } catch (JSONException e) {
            // the default stays
        }

        return toRet;
    }

    // Get the path to a syx file for a preset name
    public String syxPathForPreset(String preset) {
        String syxName = null;
        try {
            AppController app = (AppController) context;
            String syxPath = app.getFilesDir().getAbsolutePath() + "/" + "syxVersion_" + app.getSyxVersion();
            JSONObject presetList = metaData.getJSONObject("Presets");
            JSONObject presetInfo = presetList.getJSONObject(preset);
            syxName = presetInfo.getString("syx");
            syxName = syxPath + "/" + syxName;
        } catch (JSONException e) {
            // the default stays
        }

        return syxName;
    }

    // Get a list of all the preset names
    public ArrayList<String> getPresetNames() {
        ArrayList<String> presetNames = new ArrayList<String>();
        try {
            // Set up the preset name list
            JSONObject presetListOJO = metaData.getJSONObject("Presets");
            Iterator x = presetListOJO.keys();

            while (x.hasNext()) {
                presetNames.add((String) x.next());
            }

            Collections.sort(presetNames);

        } catch (JSONException e) {
            // the default stays
        }

        return presetNames;
    }

    // Get a list of all the artist names
    public ArrayList<String> getArtistNames() {
        ArrayList<String> artistNames = new ArrayList<String>();
        try {
            JSONObject artistListOJO = metaData.getJSONObject("ArtistLists");
            Iterator x = artistListOJO.keys();

            while (x.hasNext()) {
                artistNames.add((String) x.next());
            }

        } catch (JSONException e) {
            // the default stays
        }

        return artistNames;
    }

    // Get the presets for an artist
    public ArrayList<String> getPresetsForArtist(String artist) {
        ArrayList<String> presets = new ArrayList<String>();

        try {
            JSONArray presetArray = metaData.getJSONObject("ArtistLists").getJSONArray(artist);

            for (int i = 0; i < presetArray.length(); i++) {
                String name = presetArray.getString(i);
                presets.add(name);
            }

        } catch (JSONException e) {
            // the default stays
        }

        return presets;
    }

    // Get the presets for a genre
    public ArrayList<String> getGenrePresets(String genre) {
        ArrayList<String> presets = new ArrayList<String>();

        try {
            JSONArray genreArray = metaData.getJSONObject("GenreLists").getJSONArray(genre);

            for (int i = 0; i < genreArray.length(); ++i) {
                String name = genreArray.getString(i);
                presets.add(name);
            }
            Collections.sort(presets);

        } catch (JSONException e) {
            // the default stays
        }

        return presets;
    }

    // Get the onStyles for a preset
    public JSONObject getOnStyles(String presetName) {
        JSONObject toRet = new JSONObject();

        try {
            toRet = metaData.getJSONObject("Presets").getJSONObject(presetName).getJSONObject("on");
        } catch (JSONException e) {
            // the default stays
        }

        return toRet;
    }

    // Get the hitStyles for a preset
    public JSONObject getHitStyles(String presetName) {
        JSONObject toRet = new JSONObject();

        try {
            toRet = metaData.getJSONObject("Presets").getJSONObject(presetName).getJSONObject("hit");
        } catch (JSONException e) {
            // the default stays
        }

        return toRet;
    }

    // Get the preset description
    public String getPresetDescription(String presetName) {
        String toRet = new String();

        try {
            JSONObject info = metaData.getJSONObject("Presets").getJSONObject(presetName);
            if (info.has("desc")) {
                toRet = info.getString("desc");
            }

        } catch (JSONException e) {
            // the default stays
        }

        return toRet;
    }
}
