/*
 * Tests how the app installs its bundled data at the first start and updates it from a bucket that
 * a local server process serves from target/s3-objects. Each test empties the bucket, writes a
 * version file and plain or zipped objects into it, then restarts the app or runs S3UpdateTask
 * directly and checks the recorded versions and the versioned folders under the app's files
 * directory. Newer content replaces the folders of older versions; server versions no higher than
 * the bundled ones, failed downloads and zip entries that leave their folder record nothing.
 */
package com.peldadex.performv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.S3StandIn;

public class DataTest extends AppCase {
    private static final File objects = new File("target/s3-objects/performvk");
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the whole class and destroyed after its last test.
        server = S3StandIn.launch(objects.getParentFile());
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void emptyBucket() throws IOException {
        objects.mkdirs();
        // Removes objects left by an earlier test so each test sees only what it puts.
        for (File object : objects.listFiles()) {
            object.delete();
        }
    }

    private static void put(String key, String text) throws IOException {
        Files.write(new File(objects, key).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A zip of name, content pairs; a name ending in / is a folder. */
    private static void putZip(String key, String... entries) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(objects, key)))) {
            // Entries alternate name then content, so i steps by two; an odd count would throw on
            // entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
    }

    private static void versions(int syx, int meta, int news, int newsImages) throws IOException {
        put("S3VersionFile.json", "{\"SYX\":" + syx + ",\"MetaData\":" + meta + ",\"News\":" + news + ",\"NewsImages\":" + newsImages + "}");
    }

    private static String bundled(String asset) throws IOException {
        return new String(Files.readAllBytes(Paths.get("src/main/assets", asset)), StandardCharsets.UTF_8);
    }

    private static void putNewContent() throws IOException {
        // Each version is one above the bundled floor: SYX 10 over 9, metadata 8 over 7, news 4
        // over 3, and news images 3.
        versions(10, 8, 4, 3);
        // Adds a Fresh Voice preset at the top of the bundled presets, with its SYX file in the
        // next zip and the news New list replaced by it.
        putZip("metaData.json.zip", "metaData.json", bundled("metaData.json").replace("\"Presets\": {",
                "\"Presets\": {\n    \"Fresh Voice\": {\"syx\": \"Fresh Voice.syx\", \"on\": {}},"));
        putZip("SYX files.zip", "Fresh Voice.syx", "\u0070sysex");
        put("News.json", bundled("News.json").replace("\"New\": [\"Robot Voice\", \"Pop Star\"]", "\"New\": [\"Fresh Voice\"]"));
        putZip("NewsImages.zip", "NewsImages/", "", "NewsImages/news_1.png", "png");
    }

    /** Runs an update as a start does, and tells whether it recorded a newer version. */
    private static boolean runUpdate() {
        S3UpdateTask task = new S3UpdateTask(app());
        task.execute();
        until(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // The bundled values are 7, 9, 3 and 0, so any higher one means the update recorded
        // something.
        return app().getMetadataVersion() > 7 || app().getSyxVersion() > 9 || app().getNewsVersion() > 3 || app().getNewsImagesVersion() > 0;
    }

    private static File files(String name) {
        return new File(app().getFilesDir(), name);
    }

    @Test
    public void firstStartInstallsTheBundledDataOnce() throws Exception {
        // No start call: creating the app alone launches the install, which this waits for.
        awaitSyx();
        assertEquals(7, app().getMetadataVersion());
        assertEquals(3, app().getNewsVersion());
        assertEquals(bundled("metaData.json"), new String(Files.readAllBytes(files("metaVersion_7/metaData.json").toPath()), StandardCharsets.UTF_8));
        assertTrue(files("newsVersion_3/News.json").isFile());
        // The bundled assets hold seven SYX files.
        assertEquals(7, files("syxVersion_9").list().length);
        assertTrue(files("syxVersion_9/Pop Star.syx").isFile());

        // After a restart the same modification time shows the bundled metadata was not copied
        // again.
        files("metaVersion_7/metaData.json").setLastModified(1000000);
        app().onTerminate();
        app().onCreate();
        awaitSyx();
        assertEquals(1000000, files("metaVersion_7/metaData.json").lastModified());
    }

    @Test
    public void anUpdateFromTheServerIsInstalledAtTheNextStart() throws Exception {
        start();
        awaitSyx();
        putNewContent();
        app().onTerminate();
        app().onCreate();
        // Waits for the news images version, then checks that the other versions were recorded as
        // well.
        until(() -> app().getNewsImagesVersion() == 3);

        assertEquals(8, app().getMetadataVersion());
        assertEquals(10, app().getSyxVersion());
        assertEquals(4, app().getNewsVersion());
        assertTrue(app().dataManager.hasPreset("Fresh Voice"));
        assertEquals("Fresh Voice", app().settingsManager.getNewPresets().get(0));
        assertTrue(files("syxVersion_10/Fresh Voice.syx").isFile());
        assertTrue(files("newsImagesVersion_3/NewsImages/news_1.png").isFile());
        // Folders of the older versions are removed once the new ones are in place.
        assertFalse(files("metaVersion_7").exists());
        assertFalse(files("syxVersion_9").exists());
        assertFalse(files("newsVersion_3").exists());

        // The update ends with an alert, closed here by its positive button.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(alert.isShowing());
    }

    @Test
    public void versionsAtTheBundledFloorsAreNotDownloaded() throws Exception {
        awaitSyx();
        putNewContent();
        versions(9, 7, 3, 2);
        // Stored versions are set below the server's, which equal the bundled ones, so only the
        // bundled floor keeps them from downloading.
        app().setSyxVersion(8);
        app().setMetadataVersion(6);
        app().setNewsVersion(2);
        runUpdate();
        assertEquals(8, app().getSyxVersion());
        assertEquals(6, app().getMetadataVersion());
        assertEquals(2, app().getNewsVersion());
        assertEquals(0, app().getNewsImagesVersion());
        assertFalse(files("newsImagesVersion_2").exists());
    }

    @Test
    public void aFailedDownloadRecordsNothing() throws Exception {
        awaitSyx();
        putNewContent();
        // With one object missing the update fails, and the installed metadata and its version
        // stay.
        new File(objects, "News.json").delete();
        assertFalse(runUpdate());
        assertTrue(files("metaVersion_7/metaData.json").isFile());
        assertEquals(7, app().getMetadataVersion());
    }

    @Test
    public void aZipEntryOutsideItsFolderFailsTheUpdate() throws Exception {
        awaitSyx();
        putNewContent();
        // An entry named with .. would land outside the target folder; the update must fail and
        // write no file there.
        putZip("metaData.json.zip", "../escaped.json", "{}", "metaData.json", "{}");
        assertFalse(runUpdate());
        assertFalse(files("escaped.json").exists());
    }
}
