/*
 * Loads the news JSON for the current news version from the app's storage and answers queries
 * about it. The constructor and reload both parse the file into one JSONObject held in memory. The
 * getters only read that snapshot, so changes to the file show up only after reload. Each
 * per-index getter looks up the NewsReel array, takes the entry at the index and reads one key.
 * When any of those steps throws JSONException, it falls back to an empty string or false.
 */
package com.peldadex.performv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads News.json at construction and on reload; every getter works on that snapshot.
 */
public final class NewsData {
    /**
     * Must be the AppController application object, because loadNewsJson casts it to reach the
     * news paths.
     */
    Context context;
    private JSONObject newsJson;

    public NewsData(Context context) {
        this.context = context;
        // Empty when the file is missing or not valid JSON, so the getters give their defaults.
        this.newsJson = loadNewsJson();
    }

    /**
     * Number of entries in NewsReel. It is 0 when the key is absent or not an array, and then
     * getNewsImages returns an empty list.
     */
    private int getNewsReelCount() {
        int newsReelCount = 0;

        try {
            newsReelCount = newsJson.getJSONArray("NewsReel").length();
        }
        catch (JSONException e) {
            // The count stays 0.
        }

        return newsReelCount;
    }

    private String getNewsImageForIndex(int index) {
        String image = new String();

        try {
            image = newsJson.getJSONArray("NewsReel").getJSONObject(index).getString("Image");
        }
        catch (JSONException e) {
            // the default stays
        }

        return image;
    }


    // Reads the current version's file again
    public void reload() {
        newsJson = loadNewsJson();
    }

    /**
     * Builds the path from the app's news folder for the current version plus "/News.json", reads
     * the whole file as one string and parses it. An unreadable file or bad JSON is logged and
     * yields an empty object rather than null, so the getters find no keys and return their
     * defaults.
     */
    public JSONObject loadNewsJson() {
        JSONObject obj = null;
        FileInputStream stream = null;

        try {
            File newsJsonFile = new File(((AppController)this.context).getNewsPath(((AppController)this.context).getNewsVersion()) + "/News.json");

            stream = new FileInputStream(newsJsonFile);

            String jString = IOUtils.toString(stream);

            obj = new JSONObject(jString);

            stream.close();
        }
        catch (IOException e) {
            e.printStackTrace();
            obj = new JSONObject();
        }
        catch (JSONException j) {
            j.printStackTrace();
            obj = new JSONObject();
        }
        finally {
            // Also runs after failures. closeQuietly ignores a null stream, which is what remains
            // when opening the file failed.
            IOUtils.closeQuietly(stream);
        }

        return obj;
    }


    /**
     * True only when the entry at index has HasAction set to true; false for a missing entry or
     * key.
     */
    public boolean getNewsHasActionForIndex(int index) {
        boolean hasAction = false;

        try {
            hasAction = newsJson.getJSONArray("NewsReel").getJSONObject(index).getBoolean("HasAction");
        }
        catch (JSONException e) {
            // the default stays
        }

        return hasAction;
    }


    public String getNewsActionForIndex(int index) {
        String action = new String();

        try {
            action = newsJson.getJSONArray("NewsReel").getJSONObject(index).getString("Action");
        }
        catch (JSONException e) {
            // the default stays
        }

        return action;
    }


    /**
     * Reads the top-level New array as strings. If reading an element fails, the names read before
     * it are kept.
     */
    public ArrayList<String> getNewPresets() {
        ArrayList<String> list = new ArrayList<String>();

        try {
            JSONArray array = newsJson.getJSONArray("New");

            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        }
        catch (JSONException e) {
            // the default stays
        }

        return list;
    }


    public String getNewsTitleForIndex(int index) {
        String title = new String();

        try {
            title = newsJson.getJSONArray("NewsReel").getJSONObject(index).getString("AlertTitle");
        }
        catch (JSONException e) {
            // the default stays
        }

        return title;
    }


    public ArrayList<String> getNewsImages() {
        ArrayList<String> newsImages = new ArrayList<String>();
        int newsReelCount = getNewsReelCount();

        // Example: with three entries where the second lacks Image, the list holds the first name,
        // an empty string and the third name. This keeps list positions aligned with NewsReel
        // indexes.
        for (int i = 0; i < newsReelCount; i++) {
            String imageName = getNewsImageForIndex(i);

            if (imageName != null) {
                newsImages.add(imageName);
            }
        }

        return newsImages;
    }


    public String getNewsMessageForIndex(int index) {
        String message = new String();

        try {
            message = newsJson.getJSONArray("NewsReel").getJSONObject(index).getString("AlertMessage");
        }
        catch (JSONException e) {
            // the default stays
        }

        return message;
    }


    public String getNewsYesForIndex(int index) {
        String yes = new String();

        try {
            yes = newsJson.getJSONArray("NewsReel").getJSONObject(index).getString("Yes");
        }
        catch (JSONException e) {
            // the default stays
        }

        return yes;
    }


    public String getNewsNoForIndex(int index) {
        String no = new String();

        try {
            no = newsJson.getJSONArray("NewsReel").getJSONObject(index).getString("No");
        }
        catch (JSONException e) {
            // the default stays
        }

        return no;
    }
}
