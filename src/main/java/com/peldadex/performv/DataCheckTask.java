package com.peldadex.performv;

import android.content.res.AssetManager;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Installs the SYX files that ship in the assets' SYX folder as SYX version 9, while the stored
 * version is older.
 */
public final class DataCheckTask extends AsyncTask {
    private static final int BUNDLED_SYX_VERSION = 9;
    private final AppController app;

    public DataCheckTask(AppController app) {
        super();
        this.app = app;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // Outside an update it returns false and touches neither files nor the stored version.
        if (!app.isFinishingUpdate()) {
            return false;
        }
        AssetManager assets = app.getAssets();
        // Each version gets its own folder, e.g. syxVersion_9 under the app's files folder.
        File syxFolder = new File(app.getFilesDir(), "syxVersion_" + BUNDLED_SYX_VERSION);
        syxFolder.mkdirs();
        try {
            // An empty SYX asset folder copies nothing and still records version 9.
            for (String name : assets.list("SYX")) {
                InputStream in = assets.open("SYX/" + name);
                // A file with the same name from an earlier run is truncated and overwritten.
                OutputStream out = new FileOutputStream(new File(syxFolder, name));
                IOUtils.copy(in, out);
                in.close();
                out.close();
            }
        } catch (IOException e) {
            // the version stays unchanged, so the next start tries again
            return false;
        }
        app.setSyxVersion(BUNDLED_SYX_VERSION);
        return true;
    }
}
