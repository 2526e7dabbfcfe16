/*
 * Checks a version file in S3 on a background thread and downloads whichever of four content sets
 * (metadata, SYX files, news JSON, news images) is newer than the versions the app has stored.
 * Each set goes into a folder named after its version under the app's files directory.
 * doInBackground runs downloadUpdates, which builds the client, reads the version file, then
 * fetches each due set and tracks due and finished sets in two bit masks. onPostExecute then runs
 * on the UI thread, and only if every due set finished does it record the new versions and reload
 * the matching managers. The context must be an AppController, since it is cast to that type
 * throughout.
 */
package com.peldadex.performv;

import android.content.Context;
import android.os.AsyncTask;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class S3UpdateTask extends AsyncTask {
    /**
     * Set only by initS3Client; fetchVersionFile and downloadNewsJson dereference it, so they run
     * only after that call has returned true.
     */
    private AmazonS3Client s3Client;
    private Context context;
    private String filesDir;

    public S3UpdateTask(final Context _context) {
        super();
        context = _context;
        // Resolved once, when the task is built; every download folder is created as a child of
        // this path.
        filesDir = context.getFilesDir().getAbsolutePath();
    }
    /**
     * Each remote version starts at -1 and is overwritten by fetchVersionFile; onPostExecute later
     * stores these values on the AppController.
     */
    private int syxVersion = -1;
    private int metaVersion = -1;
    private int newsVersion = -1;
    private int newsImagesVersion = -1;

    // Bit flags: 1 = metadata, 2 = SYX files, 4 = news, 8 = news images
    private int pendingUpdates = 0;
    /**
     * A set gets the same bit as in pendingUpdates only once it has been fully written, so
     * comparing the two masks decides the overall result.
     */
    private int completedUpdates = 0;

    /**
     * Returns true only when at least one set was due and every due set finished. Any exception
     * from S3 or from the casts lands in the catch and yields false, though files already
     * extracted stay on disk.
     */
    private Boolean downloadUpdates()
    {
        Boolean success = false;
        try {
            if (initS3Client()) {
                if (fetchVersionFile()) {

                    if (metaVersion > ((AppController) context).getMetadataVersion()) {
                        // A set is fetched only when the remote version beats both the stored
                        // version and a fixed lower bound: a remote 8 against a stored 5
                        // downloads, but a remote 7 does not.
                        if (metaVersion > 7) {

                            pendingUpdates |= 1;
                            GetObjectRequest getObjectRequest = new GetObjectRequest("performvapp", "performvk/metaData.json.zip");
                            S3Object object = s3Client.getObject(getObjectRequest);
                            S3ObjectInputStream objectContent = object.getObjectContent();
                            // The folder name carries the version, so a new version unpacks beside
                            // older ones rather than over them.
                            createDirectory(filesDir, "metaVersion_" + metaVersion);
                            if (unzipStream(objectContent, filesDir + "/metaVersion_" + metaVersion))
                                completedUpdates |= 1;
                        }
                    }

                    if (syxVersion > ((AppController) context).getSyxVersion()) {
                        if (syxVersion > 9) {

                            pendingUpdates |= 2;
                            GetObjectRequest getObjectRequest = new GetObjectRequest("performvapp", "performvk/SYX files.zip");
                            S3Object object = s3Client.getObject(getObjectRequest);
                            S3ObjectInputStream objectContent = object.getObjectContent();
                            createDirectory(filesDir, "syxVersion_" + syxVersion);
                            if (unzipStream(objectContent, filesDir + "/syxVersion_" + syxVersion))
                                completedUpdates |= 2;
                        }
                    }

                    if (newsVersion > ((AppController) context).getNewsVersion()) {
                        if (newsVersion > 3) {

                            pendingUpdates |= 4;
                            if (downloadNewsJson())
                                completedUpdates |= 4;
                        }
                    }

                    if (newsImagesVersion > ((AppController) context).getNewsImagesVersion()) {
                        if (newsImagesVersion > 2) {

                            pendingUpdates |= 8;
                            GetObjectRequest getObjectRequest = new GetObjectRequest("performvapp", "performvk/NewsImages.zip");
                            S3Object object = s3Client.getObject(getObjectRequest);
                            S3ObjectInputStream objectContent = object.getObjectContent();
                            createDirectory(filesDir, "newsImagesVersion_" + newsImagesVersion);
                            if (unzipStream(objectContent, filesDir + "/newsImagesVersion_" + newsImagesVersion))
                                completedUpdates |= 8;
                        }
                    }

                    // With metadata and news due, pending is 1|4 = 5; if only metadata finished,
                    // completed is 1, so the result is false and no version is recorded. With
                    // nothing due, pending stays 0 and the result is also false.
                    if (pendingUpdates > 0 && completedUpdates == pendingUpdates) {
                        success = true;
                    }
                }
            }
        }catch(Exception ex){
            success = false;
        }

        return success;
    }

    private static void createDirectory(String filesDir, String dir)
    {
        File file = new File(filesDir+"/"+dir);
        // An existing folder is reused as it is, so files left from an earlier attempt at the same
        // version stay unless an entry overwrites them.
        if (!file.isDirectory())
        {
            file.mkdirs();
        }
    }

    /**
     * Extracts every entry under filesDir. It returns false on the first exception, which can
     * leave a partly filled folder behind. It closes the streams either way.
     */
    private static boolean unzipStream(InputStream zipInputStream, String filesDir) {

        FileOutputStream fout = null;
        try {
            ZipInputStream zis = new ZipInputStream(zipInputStream);
            ZipEntry ze = null;

            while ((ze = zis.getNextEntry()) != null) {
                // Every entry name is checked by resolveEntry before anything is written; a
                // rejected name throws, and the whole set then counts as not completed.
                File entryFile = resolveEntry(filesDir, ze.getName());
                if(ze.isDirectory())
                {
                    if (!entryFile.isDirectory())
                    {
                        entryFile.mkdirs();
                    }
                }
                else {

                    // A file that already exists under the same name is overwritten.
                    fout = new FileOutputStream(entryFile);
                    for (int c = zis.read(); c != -1; c = zis.read()) {
                        fout.write(c);
                    }
                    zis.closeEntry();
                    fout.close();
                }

            }
            zis.close();
            return true;
        } catch(Exception ex) {
            IOUtils.closeQuietly(fout);
            IOUtils.closeQuietly(zipInputStream);
            return false;
        }
    }

    /**
     * Resolves an entry name against baseDir and throws unless the canonical result equals the
     * base or lies beneath it. An entry such as "../x" resolves outside the base and is refused.
     */
    private static File resolveEntry(String baseDir, String entryName) throws IOException {
        String basePath = new File(baseDir).getCanonicalPath();
        File target = new File(baseDir + "/" + entryName);
        String targetPath = target.getCanonicalPath();
        // Adding the separator stops a sibling folder such as "base2" from passing the prefix test
        // for "base".
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry outside target directory: " + entryName);
        }
        return target;
    }

    /**
     * Returns false instead of throwing when the credentials provider or the client can't be
     * built, so downloadUpdates then skips every download.
     */
    private boolean initS3Client()
    {
       try {
            CognitoCachingCredentialsProvider cognitoProvider = new CognitoCachingCredentialsProvider(
                    this.context,
                    "us-east-1:00000000-0000-0000-0000-000000000000", // Identity Pool ID
                    Regions.US_EAST_1 // Region
            );
            this.s3Client = new AmazonS3Client(cognitoProvider);
           return true;
       }catch (IllegalArgumentException illegal)
       {
           return false;
       }
       catch (Exception ex)
       {
            return false;
        }
    }
    /**
     * Fills the four version fields from the JSON keys in the order shown. Bad JSON or a missing
     * key returns false, and fields read before that key keep their new values. getObject sits
     * outside the try, so S3 errors reach the catch in downloadUpdates.
     */
    private boolean fetchVersionFile()
    {
        GetObjectRequest getObjectRequest = new GetObjectRequest("performvapp", "performvk/S3VersionFile.json");
        S3Object object = s3Client.getObject(getObjectRequest);
        S3ObjectInputStream objectContent = object.getObjectContent();
        try {

            String jsonString = IOUtils.toString(objectContent);
            System.out.println(jsonString);
            JSONObject obj = new JSONObject(jsonString);
            syxVersion = obj.getInt("SYX");
            metaVersion = obj.getInt("MetaData");
            newsVersion = obj.getInt("News");
            newsImagesVersion = obj.getInt("NewsImages");
            return true;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
                e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(objectContent);
        }
        return false;
    }

    /**
     * Copies News.json unchanged into the versioned news folder and returns false on an
     * IOException while writing. Errors from getObject propagate to downloadUpdates.
     */
    private boolean downloadNewsJson() {
        boolean success = false;
        GetObjectRequest getObjectRequest = new GetObjectRequest("performvapp", "performvk/News.json");
        S3Object object = s3Client.getObject(getObjectRequest);
        InputStream objectContent = object.getObjectContent();

        createDirectory(filesDir, "newsVersion_" + newsVersion);

        String fileName = "News.json";
        String filePath = filesDir + "/newsVersion_" + newsVersion;
        OutputStream output = null;

        try {
            File out = new File(filePath, fileName);
            output = new FileOutputStream(out);
            IOUtils.copy(objectContent, output);
            objectContent.close();
            output.flush();
            output.close();

            success = true;
        } catch (IOException e) {
            success = false;
            IOUtils.closeQuietly(objectContent);
            IOUtils.closeQuietly(output);
        }
        return success;
    }

    @Override
    protected final void onPreExecute() {

    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // Always returns a non-null Boolean, so the cast in onPostExecute does not meet null.
        return downloadUpdates();
    }

    @Override
    protected final void onPostExecute(Object result) {
        super.onPostExecute((Boolean) result);
        if (!isCancelled() && (Boolean) result)  {  //fetch succeeded

            // pendingUpdates equals completedUpdates whenever the result is true, so testing
            // either mask gives the same choice. The metadata version is stored before dataManager
            // is reloaded.
            if ((pendingUpdates & 1) != 0) {
                ((AppController) context).setMetadataVersion(metaVersion);
                ((AppController) context).dataManager.reload();
            }
            if ((pendingUpdates & 2) != 0) {
                ((AppController) context).setSyxVersion(syxVersion);
            }
            if ((pendingUpdates & 4) != 0) {
                ((AppController) context).setNewsVersion(newsVersion);
                ((AppController) context).settingsManager.reload();
            }
            if ((pendingUpdates & 8) != 0) {
                ((AppController) context).setNewsImagesVersion(newsImagesVersion);
            }


            // 2|4 = 6, so the alert appears only when SYX files or news were updated; metadata or
            // images alone do not trigger it.
            if ((completedUpdates & (2 | 4)) != 0) {
                ((AppController) context).showAlertInForeground(true);
            }

        }
    }
}
