/*
 * Background task that fetches photo.png only when it is absent and hands any failure back as its
 * result instead of throwing. The exception travels from doInBackground on the worker thread to
 * onPostExecute, which shows it; a null result means the photo already existed or arrived intact.
 * Bytes land in a temporary file that becomes photo.png only after the whole copy and rename
 * succeed.
 */
package app.screens;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Downloads the display photo into files/photo.png when it is missing. The content server's
 * address is the "prefs_server_url" setting in "retail_mode_prefs"; the photo is that address
 * plus "photo.png". A failed download leaves no photo.png and tells the user.
 */
public class PhotoDownloadTask extends AsyncTask<Void, Void, Exception> {

    private final Activity activity;

    public PhotoDownloadTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected Exception doInBackground(Void... params) {

        File photo = new File(activity.getFilesDir(), "photo.png");
        // Any existing photo.png skips the network entirely, so a new download happens only after
        // that file is deleted.
        if (photo.exists()) {
            return null;
        }
        // The setting is a base address that must end in a slash, since "photo.png" is appended
        // directly: base ".../" gives ".../photo.png".
        String server = activity.getSharedPreferences("retail_mode_prefs", Context.MODE_PRIVATE)
                .getString("prefs_server_url", "https://updates.example/Dispi/ModanRetail/");
        // Written under another name first, so a broken download never looks like a photo.
        File part = new File(activity.getFilesDir(), "photo.png.part");
        try {
            // An HTTP error status throws from openStream.
            try (InputStream in = new URL(server + "photo.png").openStream()) {
                // REPLACE_EXISTING overwrites a part file left behind by an earlier run instead of
                // failing on it.
                Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            if (!part.renameTo(photo)) {
                throw new IOException("rename failed");
            }
            return null;
        }
        catch (Exception e) {
            // Removes any partial bytes so the files directory holds neither file after a failure;
            // catching Exception also turns a malformed address into a reported result.
            part.delete();
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception error) {
        // Null covers both the skipped and the successful case, so neither shows anything.
        if (error != null) {
            Toast.makeText(activity, "הורדת התוכן נכשלה " + error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
