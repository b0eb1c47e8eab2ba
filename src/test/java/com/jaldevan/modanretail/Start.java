/*
 * Drives one launch of the app for inspection by eye instead of asserting anything. It prepares
 * the same shadows the tests use, stores the server address from the "server" system property, and
 * builds whatever activity class the launcher intent names. It idles the main looper so the
 * download result and toasts have run, then prints the view tree, the latest toast and the photo's
 * size. print walks the tree depth first and writes one line for each leaf view it recognises.
 */
package com.jaldevan.modanretail;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app, not a test: under Robolectric, on a fresh phone set to Hebrew, it opens the
 * activity that the manifest's MAIN/LAUNCHER intent names and prints what the screen shows.
 * Run: mvn -q test -Dtest=Start -Dserver=http://127.0.0.1:8000/ (the content server's address,
 * stored as prefs_server_url, as the phone's owner would set it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "iw")
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        // MODE_DEFAULT leaves all-files access ungranted, so the storage button shows as on a
        // fresh phone.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // Runs the photo download inline, so its outcome is known before anything is printed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app.getSharedPreferences("retail_mode_prefs", 0).edit()
                .putString("prefs_server_url", System.getProperty("server", "http://127.0.0.1:8000/")).commit();

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        shadowOf(getMainLooper()).idle();

        print(activity.getWindow().getDecorView());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // File.length() returns 0 for a missing file, so "0 bytes" means the download failed or
        // got no data.
        System.out.println("files/photo.png: " + new File(activity.getFilesDir(), "photo.png").length() + " bytes");
    }

    static void print(View view) {
        // A ViewGroup is only searched, never printed, so layouts add no lines of their own.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
        else if (view instanceof CompoundButton) {
            System.out.println("switch [" + (((CompoundButton) view).isChecked() ? "on" : "off") + "] " + ((TextView) view).getText());
        }
        else if (view.isClickable() && view instanceof TextView) {
            System.out.println("button [" + (view.isEnabled() ? "enabled" : "disabled") + "] " + ((TextView) view).getText());
        }
        else if (view instanceof TextView) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        else if (view instanceof SeekBar) {
            System.out.println("seek bar: " + ((SeekBar) view).getProgress());
        }
    }
}
