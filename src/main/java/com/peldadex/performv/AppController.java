/*
 * Application-wide controller that at startup hooks a MIDI controller to one particular peripheral
 * and answers its connection changes and reply messages with toasts, local broadcasts and
 * analytics events. It then brings bundled JSON files and versioned data folders up to date. The
 * listeners share connectionStatus, resendCount and the activity in front, and run their UI work
 * through that activity's runOnUiThread. Each data kind (metadata, syx, news, news images) has a
 * version integer in the "MainPreferences" shared preferences and a folder under the files
 * directory named with that version; setting a version deletes the folders with lower numbers.
 * Sending a preset reads its syx file, clears two bytes, sends it to all outputs and records it as
 * recent, and a second listener can resend the last preset up to five times.
 */
package com.peldadex.performv;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvarex.link.ConnectionListener;
import com.ralvarex.MessageListener;
import com.ralvarex.MidiController;
import com.ralvarex.Peripheral;
import com.flurry.android.FlurryAgent;
import com.peldadex.performvk.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The application controller manages the midi connection and the locally stored
 * metadata, syx files, news and news images
 */
public class AppController extends Application {

    private String midiStatusKey = "MidiStatus";
    /**
     * Number of automatic resends of the last preset since the last reply; the resend listener
     * stops at 5, and the registered message listener sets it back to 0.
     */
    int resendCount = 0;
    /**
     * Last status passed to the connection listener; it starts as "DISCONNECTED" and is read again
     * inside the UI runnable.
     */
    String connectionStatus = "DISCONNECTED";
    /**
     * Status fed to the same toast switch when a reply reports data out of sync.
     */
    String dataSyncError = "DATA_SYNC_ERROR";

    /**
     * This field, settingsManager and connectionState are assigned at the end of checkUpdates and
     * are null until then.
     */
    public MetaDataReader dataManager;
    public NewsData settingsManager;
    public MidiController midiDevice;
    /**
     * Same object as ModeState.getInstance(); the connection listener writes available and mode on
     * it, and the message listener reads active and mode.
     */
    public ModeState connectionState;


    /**
     * Activity in front, set by MainActivity.onResume and cleared in its onPause and onDestroy;
     * toasts, the update dialog and recents all go through it, and the listeners check it for null
     * before posting UI work.
     */
    Activity currentActivity = null;


    /**
     * Order matters here: analytics init, the MIDI controller, the peripheral listener, both
     * message listeners, casting availability, then the data updates.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        FlurryAgent.setLogEnabled(false);
        // Analytics is initialised before any logFlurryEvent call from the listeners below.
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");

        // The peripherals list is read right after construction, so a matching entry may already
        // be in it.
        midiDevice = new MidiController(this);

        //look for SPMC
        boolean contains = false;

        // One listener is shared by every matching peripheral, or by the one added below. Each
        // status change shows a toast, logs an event, updates connectionState and broadcasts
        // PV_CONNECTION_CHANGE.
        ConnectionListener connectionListener = new ConnectionListener() {
            @Override
            public void onStatusChanged(String status) {

                connectionStatus = status;

                if(currentActivity!=null)
                {
                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Reads the field rather than the listener argument, so when several
                            // changes queue up, each toast shows the latest status.
                            final String status = connectionStatus;
                            LayoutInflater inflater = (LayoutInflater)currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View layout = inflater.inflate(R.layout.connection_toast,null);
                            TextView t = (TextView)layout.findViewById(R.id.connectionToastText);
                            // Any other status leaves the inflated text as it is, and the toast
                            // still appears.
                            switch (status)
                            {
                                case "DISCONNECTED":
                                    t.setText("Perform-VK  Disconnected");
                                    break;
                                case "CONNECTED":
                                    t.setText("Perform-VK  Connected");
                                    break;
                                case "DATA_SYNC_ERROR":
                                    t.setText("Data out of sync. Please try again.");
                                    break;
                                default:
                                    break;
                            }
                            Toast confirmation = new Toast(currentActivity);
                            // Bottom-centre, 50 pixels up from the edge.
                            confirmation.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
                            confirmation.setDuration(Toast.LENGTH_SHORT);
                            confirmation.setView(layout);
                            confirmation.show();
                        }
                    });

                }

                logFlurryEvent("MidiConnection", "ConnectionType", connectionStatus);
                // Only the "CONNECTED" status marks the connection available.
                if("CONNECTED".equals(connectionStatus)){
                    connectionState.available=true;
                    // The mode set here is what the message listener checks to decide whether to
                    // broadcast PRESET_RECEIVED; any other status, DATA_SYNC_ERROR included, falls
                    // to MODE_NONE.
                    connectionState.mode=connectionState.MODE_SECONDARY;
                }else{
                    connectionState.available=false;
                    connectionState.mode=connectionState.MODE_NONE;
                }
                Intent connectionChanged = new Intent();
                connectionChanged.setAction("com.peldadex.performv.PV_CONNECTION_CHANGE");
                // The intent carries no extras, so receivers read connectionState for the new
                // value.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(connectionChanged);
            }
        };

        //update peripherals list if necessary
        for (Peripheral peripheral : midiDevice.peripherals){
            // Peripherals matching these four identifier bytes get both communication flags on and
            // this listener; contains records that at least one was found.
            if (peripheral.matches((byte) 1, (byte) 56, (byte) 116, (byte) 0)){
                peripheral.setCommunication(true, true);
                peripheral.output = connectionListener;
                contains = true;
            }
        }

        // Without a match, a new peripheral with the same four bytes and an empty name is
        // appended, so the listener is attached either way.
        if (!contains){
            Peripheral spmc = new Peripheral((byte) 1, (byte) 56, (byte) 116, (byte) 0, "");
            spmc.output = connectionListener;
            midiDevice.peripherals.add(spmc);
        }

        //add message listener
        MidiController.registerFunction( new MessageListener() {
            // Registered statically on MidiController. The byte at index 6 picks the case: 0x01
            // success, 0x02 preset not received, 0x09 data out of sync; other values only reset
            // resendCount. The message must hold at least seven elements.
            @Override
            public void onMessage(Vector content) {
                resendCount = 0; //a reply arrived, so the resend counter starts over

                // On success, an active connectionState gets a success toast; otherwise, in
                // MODE_SECONDARY, a PRESET_RECEIVED broadcast goes out. Neither happens without an
                // activity in front.
                if (((Byte) content.elementAt(6)) == (byte) 0x01){
                    if(currentActivity!=null && connectionState.active){
                        currentActivity.runOnUiThread( new Runnable(){
                            public void run() {
                                LayoutInflater inflater = (LayoutInflater) currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View layout = inflater.inflate(R.layout.success_toast, null);
                                Toast confirmation = new Toast(currentActivity);
                                confirmation.setView(layout);
                                confirmation.setDuration(Toast.LENGTH_SHORT);
                                confirmation.show();
                            }
                        });
                    }else if(currentActivity!=null && connectionState.mode==connectionState.MODE_SECONDARY){
                        Intent presetSent = new Intent();
                        presetSent.setAction("com.peldadex.performv.PRESET_RECEIVED");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(presetSent);
                    }
                }else if (((Byte) content.elementAt(6)) == (byte) 0x02){
                    // Only logged; the name comes from the SentIndicator singleton, the same value
                    // the resend listener uses.
                    logFlurryEvent("DirectSendError", "Preset not received", SentIndicator.getInstance().presetName);
                }else if (((Byte) content.elementAt(6)) == (byte) 0x09){
                    logFlurryEvent("DirectSendError", "Data out of sync", SentIndicator.getInstance().presetName);
                    if(currentActivity!=null)
                    {
                        currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Same toast as the connection listener, fixed to the out-of-sync
                                // text; connectionStatus and connectionState stay unchanged.
                                final String status = dataSyncError;
                                LayoutInflater inflater = (LayoutInflater)currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View layout = inflater.inflate(R.layout.connection_toast,null);
                                TextView t = (TextView)layout.findViewById(R.id.connectionToastText);
                                switch (status)
                                {
                                    case "DISCONNECTED":
                                        t.setText("Perform-VK  Disconnected");
                                        break;
                                    case "CONNECTED":
                                        t.setText("Perform-VK  Connected");
                                        break;
                                    case "DATA_SYNC_ERROR":
                                        t.setText("Data out of sync. Please try again.");
                                        break;
                                    default:
                                        break;
                                }
                                Toast confirmation = new Toast(currentActivity);
                                confirmation.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
                                confirmation.setDuration(Toast.LENGTH_SHORT);
                                confirmation.setView(layout);
                                confirmation.show();
                            }
                        });
                    }
                }
            }
        });


        // Separate listener on the controller instance. It resends while resendCount is below 5
        // and the name is non-empty. Example: after five calls with no reply in between,
        // resendCount is 5 and further calls do nothing until the registered listener resets it.
        midiDevice.messageListener = new MessageListener(){
            public void onMessage(Vector message){
                String lastPreset = SentIndicator.getInstance().presetName;
                if(resendCount<5 && !lastPreset.isEmpty())
                {
                    // sendPreset returns early during an unfinished update, yet the counter still
                    // advances, so those attempts count toward the five.
                    sendPreset(lastPreset);
                    resendCount++;
                    logFlurryEvent("DirectSendError", "Error sending preset. Resends: ",Integer.toString(resendCount));
                }

            }

        };

        ModeState modeState = ModeState.getInstance();
        //casting is available when a matching peripheral has at least one named endpoint
        boolean castingAvailable = false;
        for (Peripheral peripheral : midiDevice.peripherals){
            if (peripheral.matches((byte) 1, (byte) 56, (byte) 116, (byte) 0)){
                // A single endpoint whose key is empty counts as zero. Example: one endpoint keyed
                // "" gives 0, so casting stays off; two endpoints give 2 and set castingAvailable.
                int endpointCount = (peripheral.endpoints.size() == 1
                        && peripheral.endpoints.iterator().next().key.equals(""))
                        ? 0 : peripheral.endpoints.size();
                if (endpointCount > 0){
                    castingAvailable = true;
                    break;
                }
            }
        }
        // The connection listener overwrites this value on every status change.
        modeState.available = castingAvailable;


        // The public data fields stay null until this returns.
        checkUpdates();

    }

    /**
     * Starts a data check while the syx version is below 9 and copies the bundled metadata and
     * news JSON when their versions lag. It then starts S3UpdateTask, deletes superseded folders,
     * and builds the readers.
     */
    private void checkUpdates(){
        if (isFinishingUpdate()){
            DataCheckTask dataCheckTask = new DataCheckTask(this);
            dataCheckTask.execute();
        }

        // A stored version below 7, including 0 when never set, triggers the copy into
        // metaVersion_7; setMetadataVersion then deletes the lower folders.
        if (7 > getMetadataVersion() ){

            //copy files
            AssetManager assetManager = getAssets();
            String savePath = getMetadataPath(7);
            // The folder must exist before FileOutputStream can create the file inside it.
            ensureDirectory(savePath);
            try {
                InputStream streamFromAPK;
                streamFromAPK = assetManager.open("metaData.json");
                File newfile = new File(savePath, "metaData.json");
                OutputStream outStream = new FileOutputStream(newfile);
                copyStream(streamFromAPK, outStream);
                streamFromAPK.close();
                outStream.flush();
                outStream.close();
                // The version is recorded only after the whole file is written, so a partial copy
                // is redone.
                setMetadataVersion(7);
            } catch (IOException e) {
                //the version stays unchanged, so the copy is tried again on the next start
            }
        }

        // Same steps for news at bundled version 3, into newsVersion_3.
        if (3 > getNewsVersion() ){

            //copy files
            AssetManager assetManager = getAssets();
            String savePath = getNewsPath(3);
            ensureDirectory(savePath);
            try {
                InputStream streamFromAPK;
                streamFromAPK = assetManager.open("News.json");
                File newfile = new File(savePath, "News.json");
                OutputStream outStream = new FileOutputStream(newfile);
                copyStream(streamFromAPK, outStream);
                streamFromAPK.close();
                outStream.flush();
                outStream.close();
                setNewsVersion(3);
            } catch (IOException e) {
                //the version stays unchanged, so the copy is tried again on the next start
            }
        }

        // Started on every launch, whatever the versions above.
        S3UpdateTask s3task = new S3UpdateTask(AppController.this);
        s3task.execute();

        // Cleanup also runs here for each kind, removing folders older than the stored versions
        // even when no setter ran this launch.
        removeOldMetadata();
        removeOldSyxFiles();
        removeOldNewsFiles();
        removeOldNewsImages();

        // Built after the bundled copies and the cleanup above.
        dataManager = new MetaDataReader(this);
        settingsManager = new NewsData(this);

        connectionState = ModeState.getInstance();

    }

    @Override
    public void onTerminate(){
        super.onTerminate();
        // Releases the MIDI controller created in onCreate.
        midiDevice.close();
    }

    /**
     * Wraps one key/value pair in the map that FlurryAgent.logEvent takes; being static, the
     * listeners and other classes can call it without the instance.
     */
    public static void logFlurryEvent(String flurryEvent, String key, String value){
        Map parameters = new HashMap();
        parameters.put(key, value);
        FlurryAgent.logEvent(flurryEvent, parameters);
    }

    /**
     * Deletes children depth first, since File.delete fails on a non-empty directory. It stops at
     * the first failure and returns false. Example: a folder holding a and b where a fails returns
     * false, leaving b and the folder.
     */
    private static boolean deleteRecursive(File fileOrDirectory) {
        boolean success = false;
        if (fileOrDirectory.isDirectory())
            for (String child : fileOrDirectory.list()) {
                success = deleteRecursive(new File(fileOrDirectory, child));
                if (!success)
                    return success;
            }
        success = fileOrDirectory.delete();
        return success;
    }

    private static void ensureDirectory(String path){
        File newDirectory = new File(path);
        if (!newDirectory.isDirectory()) {
            // The result of mkdirs is not checked, so a failure shows up as the IOException when
            // the file is opened.
            newDirectory.mkdirs();
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the count actually read;
     * neither stream is closed here.
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] t = new byte[1024];
        while (true) {
            int i = in.read(t);
            if (i == -1)
                break;
            out.write(t, 0, i);
        }
    }

    /**
     * Example: version 7 gives <filesDir>/metaVersion_7, the name removeOldMetadata splits on.
     */
    public final String getMetadataPath(int version){
        return getFilesDir().getAbsolutePath() + "/metaVersion_" + version;
    }

    /**
     * While the syx version is below 9, this shows a toast on currentActivity and sends nothing.
     * Otherwise it reads the preset's whole syx file, zeroes bytes 7 and 8, sends it to all
     * outputs and adds the name to recents.
     */
    public final void sendPreset(String presetName) {
        if (isFinishingUpdate()){
            Toast.makeText(currentActivity, "Finishing Update, try again in minute", Toast.LENGTH_LONG).show();
            return;
        }
        AppController.logFlurryEvent("DirectSend", "MidiSend", presetName);
        String path = dataManager.syxPathForPreset(presetName);
        try {
            FileInputStream fin = new FileInputStream(path);
            // available() serves as the file size and a single read fills the buffer; the file
            // needs at least nine bytes for the writes below.
            int size = fin.available();
            byte[] buffer = new byte[size];
            fin.read(buffer);
            fin.close();
            // Only the copy in memory changes; the file on disk keeps its bytes.
            buffer[7] = 0;
            buffer[8] = 0;

            midiDevice.sendSysexToAll(buffer);

        } catch(IOException ioe) {
            // A missing or unreadable file ends here with no toast and no log.
            return;
        }
        // Only a preset whose file was read and sent is added to recents.
        RecentsStore recents = new RecentsStore(currentActivity);
        recents.addRecent(currentActivity, presetName);
    }

    /**
     * True while the stored syx version is below 9, including 0 when it was never set.
     */
    public final boolean isFinishingUpdate() {
        if (9 > getSyxVersion())
            return true;
        else
            return false;
    }

    /**
     * Data Version Control
     */
    private void removeOldMetadata() {
        // fileList gives the top-level names in the files directory. A name containing the prefix
        // splits into two parts, and the tail is parsed as the version. Example: with current
        // version 7, metaVersion_3 is deleted and metaVersion_7 kept.
        String files[] = this.fileList();
        int currentVersion = getMetadataVersion();
        for (int i = 0; i < files.length; i++) {
            String[] parts = files[i].split("metaVersion_");
            if (parts.length > 1) {
                int version = Integer.parseInt(parts[1], 10);
                if (version < currentVersion) {
                    File deletedFile = new File(getMetadataPath(version));
                    deleteRecursive(deletedFile);
                }
            }
        }
    }
    /**
     * Same scan for syxVersion_ folders, with the path built inline.
     */
    private void removeOldSyxFiles() {
        String files[] = this.fileList();
        int currentVersion = getSyxVersion();
        for (int i = 0; i < files.length; i++) {
            String[] parts = files[i].split("syxVersion_");
            if (parts.length > 1) {
                int version = Integer.parseInt(parts[1], 10);
                if (version < currentVersion) {
                    File deletedFile = new File(getFilesDir().getAbsolutePath() + "/syxVersion_" + version);
                    deleteRecursive(deletedFile);
                }
            }
        }
    }
    /**
     * Same scan for news; newsImagesVersion_3 does not contain newsVersion_, so image folders are
     * left alone here.
     */
    private void removeOldNewsFiles() {
        String files[] = this.fileList();
        int currentVersion = getNewsVersion();
        for (int i = 0; i < files.length; i++) {
            String[] parts = files[i].split("newsVersion_");
            if (parts.length > 1) {
                int version = Integer.parseInt(parts[1], 10);
                if (version < currentVersion) {
                    File deletedFile = new File(getNewsPath(version));
                    deleteRecursive(deletedFile);
                }
            }
        }
    }
    /**
     * Same scan for image folders, using buildNewsImagesPath.
     */
    private void removeOldNewsImages() {
        String files[] = this.fileList();
        int currentVersion = getNewsImagesVersion();
        for (int i = 0; i < files.length; i++) {
            String[] parts = files[i].split("newsImagesVersion_");
            if (parts.length > 1) {
                int version = Integer.parseInt(parts[1], 10);
                if (version < currentVersion) {
                    File deletedFile = new File(buildNewsImagesPath(version));
                    deleteRecursive(deletedFile);
                }
            }
        }
    }

    /**
     * Each version is stored in MainPreferences and reads 0 when never written.
     */
    public final int getMetadataVersion() {
        return getSharedPreferences("MainPreferences", MODE_PRIVATE).getInt("metadataVersion", 0);
    }

    public final void setMetadataVersion(int value) {
        SharedPreferences.Editor editor = getSharedPreferences("MainPreferences", MODE_PRIVATE).edit();
        editor.putInt("metadataVersion", value);
        // commit writes synchronously, so the cleanup that follows reads the new version.
        editor.commit();
        removeOldMetadata();
    }

    public final int getSyxVersion() {
        return getSharedPreferences("MainPreferences", MODE_PRIVATE).getInt("syxVersion", 0);
    }

    public final void setSyxVersion(int value) {
        SharedPreferences.Editor editor = getSharedPreferences("MainPreferences", MODE_PRIVATE).edit();
        editor.putInt("syxVersion", value);
        editor.commit();
        removeOldSyxFiles();
    }

    public final int getNewsVersion() {
        return getSharedPreferences("MainPreferences", MODE_PRIVATE).getInt("newsVersion", 0);
    }

    public final void setNewsVersion(int value) {
        SharedPreferences.Editor editor = getSharedPreferences("MainPreferences", MODE_PRIVATE).edit();
        editor.putInt("newsVersion", value);
        editor.commit();
        removeOldNewsFiles();
    }

    public final int getNewsImagesVersion() {
        return getSharedPreferences("MainPreferences", MODE_PRIVATE).getInt("newsImagesVersion", 0);
    }

    public final void setNewsImagesVersion(int value) {
        SharedPreferences.Editor editor = getSharedPreferences("MainPreferences", MODE_PRIVATE).edit();
        editor.putInt("newsImagesVersion", value);
        editor.commit();
        //reFetch the images
        if (currentActivity != null){
            ((MainActivity)currentActivity).mainFragment.refreshNewsImages();
        }
        // Runs after the refresh request, and that request casts the activity in front to
        // MainActivity.
        removeOldNewsImages();
    }

    /**
     * Example: version 3 gives <filesDir>/newsVersion_3.
     */
    public final String getNewsPath(int version){
        return getFilesDir().getAbsolutePath() + "/newsVersion_" + version;
    }

    private String buildNewsImagesPath(int version){
        return getFilesDir().getAbsolutePath() + "/newsImagesVersion_" + version;
    }

    /**
     * Example: a stored images version of 2 gives <filesDir>/newsImagesVersion_2.
     */
    public final String getCurrentNewsImagesPath(){
        return buildNewsImagesPath(getNewsImagesVersion());
    }
    /**
     * Tells the user in the activity in front that new content was downloaded.
     */
    public final void showAlertInForeground(boolean contentUpdated) {
        // Nothing is shown when contentUpdated is false or the activity in front is not a
        // MainActivity, a null activity included.
        if (!contentUpdated || !(currentActivity instanceof MainActivity)) {
            return;
        }
        new AlertDialog.Builder(currentActivity)
                .setTitle("Update")
                .setMessage("New presets and news were downloaded.")
                .setPositiveButton("OK", new OkButtonListener((MainActivity) currentActivity))
                .show();
    }

    /**
     * Fixed and unversioned; no cleanup prefix matches this name.
     */
    public final String getWavePath(){
        return getFilesDir().getAbsolutePath() + "/WAVE.wav";
    }

}
