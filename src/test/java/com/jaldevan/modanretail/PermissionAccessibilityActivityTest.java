/*
 * Robolectric tests that open the setup activity with the launcher intent and check what it shows,
 * saves and starts. setUp runs AsyncTasks inline and points the saved server address at an
 * embedded HTTP server, so the photo download finishes during launch. The fields status and length
 * let a test make that server fail, and requests counts how often it was asked. start() idles the
 * main looper after setup so posted work, such as the model toast and the download result, has run
 * before any assertion. Results are read back from SharedPreferences, shadow toasts, the latest
 * dialog and the queue of started intents.
 */
package com.jaldevan.modanretail;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TimePicker;

import com.jaldevan.com.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The setup screen as the launcher opens it, on a phone set to Hebrew, with a local content server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "iw")
public class PermissionAccessibilityActivityTest {

    /**
     * Background colour a button must have once its permission is granted; colour() reads the
     * button's colour for comparison.
     */
    static final int GREEN = 0xFF2E7D32;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The component both the admin button and the provisioning dialog must pass to the platform.
     */
    final ComponentName admin = new ComponentName(app, DeviceAdminReceiver.class);
    HttpServer server;
    /**
     * Status and declared body length for the next photo response; the handler always writes three
     * bytes whatever these say.
     */
    int status = 200;
    int length = 3;
    /**
     * Counts photo requests, so a test can prove a second launch or an offline launch never asked
     * the server.
     */
    int requests;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.addExternalDir("sdcard");
        // Runs each AsyncTask body on the calling thread, so PhotoDownloadTask has finished inside
        // setup and only its posted result waits for the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port; the real one is read back from getAddress()
        // when the address is saved below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/photo.png", exchange -> {
            requests++;
            // A length of 0 makes the server use chunked transfer, so the three bytes are sent
            // without a fixed size.
            exchange.sendResponseHeaders(status, length);
            exchange.getResponseBody().write(new byte[] {1, 2, 3});
            exchange.getResponseBody().flush();
            // With chunked output already started, throwing before close leaves the body
            // unterminated, which the download sees as a read failure.
            if (length == 0) {
                throw new IOException("connection cut");
            }
            exchange.close();
        });
        server.start();
        // commit writes synchronously, so the address is stored before any activity reads it; the
        // trailing slash matches how PhotoDownloadTask appends photo.png.
        prefs().edit().putString("prefs_server_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
    }

    @After
    public void tearDown() {
        // stop(0) shuts the server at once instead of waiting for open exchanges.
        server.stop(0);
    }

    SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE, the same preference file the activity and PhotoDownloadTask
        // read.
        return app.getSharedPreferences("retail_mode_prefs", 0);
    }

    ActivityController<PermissionAccessibilityActivity> start() {
        // The launcher intent gives the activity the MAIN/LAUNCHER intent it would get from the
        // home screen.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<PermissionAccessibilityActivity> controller =
                Robolectric.buildActivity(PermissionAccessibilityActivity.class, launcher).setup();
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    PermissionAccessibilityActivity launch() {
        return start().get();
    }

    /**
     * Returns the first view whose text contains the given text; with no match get(0) throws and
     * the test fails.
     */
    static View view(PermissionAccessibilityActivity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /**
     * The most recent dialog shown anywhere in the test, so it must be read right after the action
     * that opened it.
     */
    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    Intent started(PermissionAccessibilityActivity a) {
        // Pops the next started intent from the shadow's queue: a second call returns the one
        // after it, or null when none was started.
        return shadowOf(a).getNextStartedActivity();
    }

    static int colour(View v) {
        // Assumes a GradientDrawable background with a colour state list; any other background
        // makes the cast throw.
        return ((GradientDrawable) v.getBackground()).getColor().getDefaultColor();
    }

    /**
     * Writes the two secure settings the activity uses to tell whether its accessibility service
     * is on: the global switch and the colon-separated list of services.
     */
    void accessibility(int enabled, String services) {
        ContentResolver resolver = app.getContentResolver();
        Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, enabled);
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, services);
    }

    void storageMode(int mode) {
        // Sets the all-files-access app op for this app's uid and package, which the storage
        // button checks.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void opensWithDefaultsThenSavedSettings() {
        // The first launch sees empty preferences and shows the defaults; the second activity
        // reads the values committed between the two launches.
        PermissionAccessibilityActivity a = launch();
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        assertEquals("זמן הצגת מפרט: 10 שניות", a.specsTimeText.getText().toString());
        assertEquals("09:00", a.startTimeText.getText().toString());
        assertEquals("21:00", a.endTimeText.getText().toString());
        assertFalse(a.switch24Hour.isChecked());
        assertTrue(a.alertOnPowerLossSwitch.isChecked());

        // Minute 5 must show as 05 and hour 18 stays 18, so the times appear zero-padded in
        // 24-hour form whatever the 24-hour switch says.
        prefs().edit().putInt("prefs_specs_show_time", 25).putInt("prefs_start_hour", 7).putInt("prefs_start_minute", 5)
                .putInt("prefs_end_hour", 18).putInt("prefs_end_minute", 30)
                .putBoolean("prefs_24_active", true).putBoolean("prefs_alert_on_power_loss", false).commit();
        a = launch();
        assertEquals("זמן הצגת מפרט: 25 שניות", a.specsTimeText.getText().toString());
        assertEquals("07:05", a.startTimeText.getText().toString());
        assertEquals("18:30", a.endTimeText.getText().toString());
        assertTrue(a.switch24Hour.isChecked());
        assertFalse(a.alertOnPowerLossSwitch.isChecked());
    }

    @Test
    public void seekBarSavesDisplayTime() {
        PermissionAccessibilityActivity a = launch();
        // setProgress fires the seek bar listener, which saves the seconds and rewrites the label
        // in one step.
        a.timeoutSeekBar.setProgress(30);
        assertEquals(30, prefs().getInt("prefs_specs_show_time", 0));
        assertEquals("זמן הצגת מפרט: 30 שניות", a.specsTimeText.getText().toString());
    }

    @Test
    public void switchesSaveTheirKeys() {
        PermissionAccessibilityActivity a = launch();
        // From the defaults off and on, one click each flips them to on and off, and each change
        // is saved at once.
        a.switch24Hour.performClick();
        a.alertOnPowerLossSwitch.performClick();
        assertTrue(prefs().getBoolean("prefs_24_active", false));
        assertFalse(prefs().getBoolean("prefs_alert_on_power_loss", true));
    }

    @Test
    public void timeDialogsSaveThePickedTime() {
        PermissionAccessibilityActivity a = launch();
        // Just opening the end-time dialog must leave the stored time alone; its picker starts at
        // the saved 21:00.
        a.endTimeText.performClick();
        TimePicker picker = dialog().findViewById(R.id.dialog_time_picker_selector);
        assertEquals(21, picker.getHour());
        assertEquals("21:00", a.endTimeText.getText().toString());

        a.startTimeText.performClick();
        assertEquals("09:00", a.startTimeText.getText().toString());
        picker = dialog().findViewById(R.id.dialog_time_picker_selector);
        // There is no confirm button: each picker change is saved at once, so setHour then
        // setMinute leave 7 and 5 in preferences and 07:05 on screen.
        picker.setHour(7);
        picker.setMinute(5);
        assertEquals(7, prefs().getInt("prefs_start_hour", 0));
        assertEquals(5, prefs().getInt("prefs_start_minute", 0));
        assertEquals("07:05", a.startTimeText.getText().toString());
    }

    @Test
    public void updateButtonOpensTheUpdatePage() {
        PermissionAccessibilityActivity a = launch();
        // The page opened is the built-in default server address, not the prefs_server_url that
        // setUp replaced.
        a.updateVersionButton.performClick();
        Intent intent = started(a);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://updates.example/Dispi/ModanRetail/", intent.getDataString());
    }

    @Test
    @Config(qualifiers = "en")
    public void otherLanguageSendsToLanguageSettings() {
        // With an English locale the screen opens a dialog whose positive button starts locale
        // settings exactly once and finishes the activity.
        PermissionAccessibilityActivity a = launch();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCALE_SETTINGS, started(a).getAction());
        assertNull(started(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void instructionsFollowADrag() {
        PermissionAccessibilityActivity a = launch();
        View text = a.instructionsText;
        float x = text.getX();
        float y = text.getY();
        // Down at (100, 100) then move to (130, 150) must shift the view by the pointer's change,
        // 30 right and 50 down.
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 130, 150, 0));
        assertEquals(x + 30, text.getX(), 0.01);
        assertEquals(y + 50, text.getY(), 0.01);
    }

    @Test
    public void modelIsReported() {
        launch();
        // The toast posted by ModelReporter during launch, visible because start() idled the
        // looper.
        assertTrue(ShadowToast.showedToast("דגם המכשיר: " + Build.MANUFACTURER + " " + Build.MODEL));
    }

    @Test
    public void adminButtonAsksForTheReceiver() {
        PermissionAccessibilityActivity a = launch();
        a.deviceAdminButton.performClick();
        Intent intent = started(a);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, intent.getAction());
        assertEquals(admin, intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
    }

    @Test
    public void grantedPermissionsTurnButtonsGreen() {
        // The shadow marks the admin active before launch, so only the accessibility state differs
        // between the two checks below.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        // The app's entry is upper case and follows another service, yet it counts once the global
        // switch is 1: matching ignores case and position but still needs the switch.
        accessibility(0, "other/other.Svc:COM.JALDEVAN.COM/com.jaldevan.modanretail.AccessibilityService");
        ActivityController<PermissionAccessibilityActivity> controller = start();
        PermissionAccessibilityActivity a = controller.get();
        assertEquals("יש להפעיל הרשאות נגישות!", a.instructionsText.getText().toString());
        assertTrue(a.accessibilityButton.isEnabled());

        accessibility(1, "other/other.Svc:COM.JALDEVAN.COM/com.jaldevan.modanretail.AccessibilityService");
        // pause().resume() runs the permission checks again as the screen does when the user comes
        // back from settings.
        controller.pause().resume();
        assertEquals("הכל בסדר גמור ומוכן לעבודה!", a.instructionsText.getText().toString());
        for (Button b : new Button[] {a.deviceAdminButton, a.accessibilityButton}) {
            assertFalse(b.isEnabled());
            assertEquals(GREEN, colour(b));
        }
        assertEquals("מנהל מערכת פעיל", a.deviceAdminButton.getText().toString());
        assertEquals("הגדרות נגישות פעילות", a.accessibilityButton.getText().toString());
    }

    @Test
    public void accessibilityButtonOpensSettingsOnlyWhenOff() {
        PermissionAccessibilityActivity a = launch();
        // With neither permission granted, the instructions list both, admin first, on separate
        // lines.
        assertEquals("יש להפעיל הרשאות מנהל!\nיש להפעיל הרשאות נגישות!", a.instructionsText.getText().toString());
        a.accessibilityButton.performClick();
        assertEquals("נא להפעיל את Modan Retail תחת הגדרות נגישות!", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started(a).getAction());

        accessibility(1, "com.jaldevan.com/com.jaldevan.modanretail.AccessibilityService");
        // Calling the handler directly once the service is on must only toast and start nothing.
        a.OnOpenAccSettingsClick(a.accessibilityButton);
        assertEquals("הגדרות הנגישות פעילות, אין צורך לעשות כלום בשלב זה", ShadowToast.getTextOfLatestToast());
        assertNull(started(a));
    }

    @Test
    public void workProfileDialogStartsProvisioning() {
        PermissionAccessibilityActivity a = launch();
        view(a, "פרופיל עבודה").performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent intent = started(a);
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, intent.getAction());
        assertEquals(admin, intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME));
    }

    @Test
    public void platformFindsTheReceiverAndTheService() {
        PackageManager pm = app.getPackageManager();
        // Reads the manifest as the platform would, so the receiver and service are found with the
        // right bind permission and metadata.
        ResolveInfo receiver = pm.queryBroadcastReceivers(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)
                .setPackage(app.getPackageName()), PackageManager.GET_META_DATA).get(0);
        assertEquals(DeviceAdminReceiver.class.getName(), receiver.activityInfo.name);
        assertEquals(android.Manifest.permission.BIND_DEVICE_ADMIN, receiver.activityInfo.permission);
        assertEquals(R.xml.device_admin, receiver.activityInfo.metaData.getInt(DeviceAdminReceiver.DEVICE_ADMIN_META_DATA));

        ResolveInfo service = pm.queryIntentServices(new Intent(AccessibilityService.SERVICE_INTERFACE)
                .setPackage(app.getPackageName()), PackageManager.GET_META_DATA).get(0);
        assertEquals(AccessibilityService.class.getName(), service.serviceInfo.name);
        assertEquals(android.Manifest.permission.BIND_ACCESSIBILITY_SERVICE, service.serviceInfo.permission);
        assertEquals(R.xml.accessibility_service_config, service.serviceInfo.metaData.getInt(AccessibilityService.SERVICE_META_DATA));
    }

    @Test
    public void photoIsDownloadedOnceWhenMissing() throws IOException {
        // The saved photo holds exactly the three bytes the handler writes; the second launch
        // finds it and sends no second request.
        File photo = new File(launch().getFilesDir(), "photo.png");
        assertEquals(3, Files.readAllBytes(photo.toPath()).length);
        launch();
        assertEquals(1, requests);
    }

    @Test
    public void failedDownloadLeavesNoPhoto() {
        // An HTTP 500 with a full body and a 200 cut mid-body must each leave neither photo.png
        // nor the part file, show a failure toast and keep the screen open.
        for (int[] failure : new int[][] {{500, 3}, {200, 0}}) {
            status = failure[0];
            length = failure[1];
            ShadowToast.reset();
            PermissionAccessibilityActivity a = launch();
            // Joining the listing gives an empty string only when the directory is empty; any
            // leftover file name would show in the failure.
            assertEquals("", String.join(",", a.getFilesDir().list()));
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("הורדת התוכן נכשלה"));
            assertFalse(a.isFinishing());
        }
    }

    @Test
    public void offlineScreenCloses() {
        // No active network makes the screen show a dialog; dismissing it closes the activity, and
        // no download is attempted.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        PermissionAccessibilityActivity a = launch();
        dialog().dismiss();
        shadowOf(getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertEquals(0, requests);
    }

    @Test
    public void refreshDeletesContent() throws IOException {
        PermissionAccessibilityActivity a = launch();
        File video = new File(a.getFilesDir(), "video.mp4");
        video.createNewFile();
        View refresh = view(a, "רענון תוכן");
        refresh.performClick();
        assertFalse(video.exists());
        assertFalse(new File(a.getFilesDir(), "photo.png").exists());
        assertEquals("תוכן נמחק, רענון בהפעלת מסך הבאה", ShadowToast.getTextOfLatestToast());
        // The button disables itself after one use, yet a direct call still deletes and toasts
        // again even though nothing is left.
        assertFalse(refresh.isEnabled());

        ShadowToast.reset();
        a.OnRefreshContentClick(refresh);
        assertEquals("תוכן נמחק, רענון בהפעלת מסך הבאה", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storageButtonAsksForAllFilesAccess() {
        // MODE_DEFAULT leaves all-files access ungranted, as on a fresh phone.
        storageMode(AppOpsManager.MODE_DEFAULT);
        ActivityController<PermissionAccessibilityActivity> controller = start();
        PermissionAccessibilityActivity a = controller.get();
        View storage = a.findViewById(R.id.showcase_read_write_per_btn);
        storage.performClick();
        Intent intent = started(a);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.getAction());
        // The settings page is opened for this app's own package through a package: URI.
        assertEquals("package:com.jaldevan.com", intent.getDataString());
        assertTrue(storage.isEnabled());

        // Once the app op is allowed, resuming turns the button off and green like the other
        // granted permissions.
        storageMode(AppOpsManager.MODE_ALLOWED);
        controller.pause().resume();
        assertFalse(storage.isEnabled());
        assertEquals(GREEN, colour(storage));
    }
}
