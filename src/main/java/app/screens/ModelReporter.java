/*
 * When run, shows a long toast with a fixed label followed by the device's manufacturer and model
 * joined by one space, using the held activity as the toast's context.
 */
package app.screens;

import android.app.Activity;
import android.os.Build;
import android.widget.Toast;

/**
 * Reports this device's model to the installer.
 */
public class ModelReporter implements Runnable {

    private final Activity activity;

    public ModelReporter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Toast.makeText(activity, "דגם המכשיר: " + Build.MANUFACTURER + " " + Build.MODEL, Toast.LENGTH_LONG).show();
    }
}
