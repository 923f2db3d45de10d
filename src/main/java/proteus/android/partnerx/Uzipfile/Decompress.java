/*
 * Unpacks a zip file on an AsyncTask worker thread into a folder named after the archive inside
 * location, then on the main thread either calls the given OnDecompressCompleted or, when none was
 * given, reloads the BLE player's folder through BTLEHtmlPlayerActivity. onPostExecute runs only
 * after doInBackground returns, so the callback sees every entry the loop got through. An
 * IOException is logged and the callback still fires.
 */
package proteus.android.partnerx.Uzipfile;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import proteus.android.partnerx.Ble.BTLEHtmlPlayerActivity;

/**
 * Unpacks a zip archive off the main thread into location/&lt;archive name without .zip&gt;, then
 * tells its caller on the main thread.
 */
public class Decompress extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "Decompress";

    private final String zipFile;
    private final String location;
    /**
     * Null picks the BLE player fallback in onPostExecute.
     */
    private final OnDecompressCompleted onDecompressCompleted;

    /**
     * The BLE player's form: when done, the player's folder is loaded, which dismisses its spinner.
     */
    public Decompress(String zipFile, String location, Context context) {
        // A null callback makes onPostExecute call BTLEHtmlPlayerActivity.getAllFilesOfDir
        // instead.
        this(zipFile, location, context, null);
    }

    public Decompress(String zipFile, String location, Context context,
                      OnDecompressCompleted onDecompressCompleted) {
        this.zipFile = zipFile;
        this.location = location;
        this.onDecompressCompleted = onDecompressCompleted;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Only a trailing lowercase ".zip" is stripped: "maps.zip" unpacks into location/maps,
        // while "maps.ZIP" unpacks into location/maps.ZIP.
        String name = new File(zipFile).getName();
        if (name.endsWith(".zip"))
            name = name.substring(0, name.length() - 4);
        File target = new File(location, name);

        // One 8 KiB buffer is reused for every entry.
        byte[] buffer = new byte[8192];
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                // Entry names are resolved under target, so an entry "img/a.png" is written to
                // target/img/a.png.
                File out = new File(target, entry.getName());
                if (entry.isDirectory()) {
                    // A directory entry only creates its folder; there are no bytes to copy.
                    out.mkdirs();
                    continue;
                }
                // Archives may list a file with no directory entry before it, and this line also
                // creates target itself for the first file; without it FileOutputStream would
                // fail.
                out.getParentFile().mkdirs();
                try (FileOutputStream fout = new FileOutputStream(out)) {
                    int count;
                    // On a ZipInputStream, read returns -1 at the end of the current entry, not of
                    // the archive, so this loop copies exactly one entry.
                    while ((count = zin.read(buffer)) != -1)
                        fout.write(buffer, 0, count);
                }
            }
        } catch (IOException e) {
            // The first failure ends the whole loop; files already written stay on disk, including
            // a partly written one.
            Log.e(TAG, "Unzip of " + zipFile + " failed", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // A caller's callback replaces the BLE player refresh; the two never both run.
        if (onDecompressCompleted != null)
            onDecompressCompleted.OnDecompressCompleted();
        else
            BTLEHtmlPlayerActivity.getAllFilesOfDir(BTLEHtmlPlayerActivity.file);
    }
}
