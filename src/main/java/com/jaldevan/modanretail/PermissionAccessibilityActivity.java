/*
 * A setup screen that walks the user through device admin, the accessibility service, a work
 * profile and storage access, and keeps display settings in the "retail_mode_prefs" shared
 * preferences. onCreate binds the views and attaches listeners that write each switch, seek bar
 * and time change straight into those preferences, then loads the stored values back with
 * defaults. onPostResume runs on every return to the screen: it re-checks permissions through
 * refreshPermissionStatus, requires a network connection before starting a PhotoDownloadTask,
 * marks storage access as granted, and requires a Hebrew device language. Both time dialogs save
 * through updateTimeText, which stores and formats the chosen hour and minute.
 */
package com.jaldevan.modanretail;

import android.Manifest;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;

import com.jaldevan.com.R;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.io.File;
import java.util.Locale;

import callbacks.ActivityCallbacks;
import app.screens.ModelReporter;
import app.screens.PhotoDownloadTask;
import app.screens.ProvisionClickListener;

/**
 * View references are filled in onCreate, and refreshPermissionStatus, updateTimeText and the
 * click handlers use them, so none of those may run before onCreate has bound the layout.
 */
public class PermissionAccessibilityActivity extends AppCompatActivity implements ActivityCallbacks {

    /**
     * devicePolicyManager and adminComponent are set in onCreate before the first
     * refreshPermissionStatus call, which uses both; adminComponent names DeviceAdminReceiver and
     * goes both into the activation intent and into the isAdminActive check.
     */
    public DevicePolicyManager devicePolicyManager;
    public ComponentName adminComponent;
    public Button deviceAdminButton;
    public Button accessibilityButton;
    public Button updateVersionButton;
    public TextView instructionsText;
    public SeekBar timeoutSeekBar;
    public TextView specsTimeText;
    public TextView startTimeText;
    public TextView endTimeText;
    public SwitchMaterial switch24Hour;
    public SwitchMaterial alertOnPowerLossSwitch;

    /**
     * Gap between the view's position and the finger's raw screen position, taken on ACTION_DOWN
     * so the view keeps the same grab point while it moves. Example: view at x=100, finger at raw
     * x=130 gives an offset of -30, and a move to raw x=200 places the view at 170.
     */
    public float touchOffsetX = 0;
    public float touchOffsetY = 0;
    public View.OnTouchListener dragListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            // this code allows dragging the view around the screen
            switch(ev.getActionMasked()){
                case MotionEvent.ACTION_DOWN:
                    touchOffsetX = v.getX() - ev.getRawX();
                    touchOffsetY = v.getY() - ev.getRawY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    v.setY(ev.getRawY()+touchOffsetY);
                    v.setX(ev.getRawX()+touchOffsetX);
                    break;

                // scaleXBy and scaleYBy add to the current scale, so each release grows the view
                // by another 0.1 on each axis with a bounce: 1.0, then 1.1, then 1.2.
                case MotionEvent.ACTION_UP:
                    v.animate().setInterpolator(new BounceInterpolator())
                            .scaleXBy(0.1f)
                            .scaleYBy(0.1f)
                            .start();
                    break;

                // Other actions return false so they are not consumed; only down, move and up
                // return true.
                default:
                    return false;
            }
            return true;
        }
    };

    /**
     * Static, so the time picker listeners can call it with the activity passed in. isStart picks
     * the start or end keys, and hour and minute are stored as separate ints in separate apply
     * calls. The text is zero-padded to HH:MM: hour 9 and minute 5 give "09:05", while 21 and 30
     * give "21:30".
     */
    public static void updateTimeText(PermissionAccessibilityActivity activity, boolean isStart, int hour, int min) {

        if (isStart) {

            activity.getSharedPreferences("retail_mode_prefs", MODE_PRIVATE).edit().putInt("prefs_start_hour", hour).apply();
            activity.getSharedPreferences("retail_mode_prefs", MODE_PRIVATE).edit().putInt("prefs_start_minute", min).apply();
            activity.startTimeText.setText((hour < 10 ? "0" : "") + hour + ":" + (min < 10 ? "0" : "") + min);
        }
        else {
            activity.getSharedPreferences("retail_mode_prefs", MODE_PRIVATE).edit().putInt("prefs_end_hour", hour).apply();
            activity.getSharedPreferences("retail_mode_prefs", MODE_PRIVATE).edit().putInt("prefs_end_minute", min).apply();
            activity.endTimeText.setText((hour < 10 ? "0" : "") + hour + ":" + (min < 10 ? "0" : "") + min);
        }
    }

    /**
     * Opens the system screen for activating this app's device admin receiver. Whether it was
     * granted is read again by refreshPermissionStatus when the screen resumes.
     */
    public void OnDeviceAdminClick(View v) {

        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "test");
        startActivityForResult(intent, 3361);
    }

    /**
     * Before work profile setup starts, a dialog shows instructions; its confirm button hands
     * control to ProvisionClickListener, which is given this activity.
     */
    public void OnDeviceWorkProfileClick(View v) {

        // provide prompt with instructions before beginning the work profile setup
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("הוראות");
        builder.setMessage("נא לעקוב אחר ההוראות בעמוד שיפתח, לאחר סיום ההגדרה יש לחזור לתוכנה ולוודא שהכל הוגדר כמו שצריך" +
                "\n\nאפשר לדעת שהכל הוגדר אם לוחצים שוב על פרופיל עבודה ואם זה נותן אופציה של לבטל את הפרופיל אז נדע שהפרופיל הוגדר");


        // handle confirmation with the proper listener object
        builder.setPositiveButton("הבנתי", new ProvisionClickListener(this));
        // ready to show dialog
        builder.show();
    }

    /**
     * The service counts as on only if the global accessibility flag is 1 and the colon-separated
     * ENABLED_ACCESSIBILITY_SERVICES list holds "package/class" of AccessibilityService. Case is
     * ignored in the comparison. A missing flag setting leaves 0 and counts as off. Example: a
     * list "x/y.Z:<package>/<class>" matches on its second entry.
     */
    public void OnOpenAccSettingsClick(View v) {

        String service = getPackageName() + "/" + AccessibilityService.class.getCanonicalName();

        int accessibilityEnabled = 0;
        try  {
            accessibilityEnabled = Settings.Secure.getInt(getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
        }
        catch (Settings.SettingNotFoundException e) {
        }

        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        boolean serviceTurnedOn = false;

        if (accessibilityEnabled == 1) {

            String settingValue = Settings.Secure.getString(
                    getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

            if (settingValue != null) {

                splitter.setString(settingValue);

                while (splitter.hasNext()) {
                    String accessibilityService = splitter.next();
                    if (accessibilityService.equalsIgnoreCase(service)) {
                        serviceTurnedOn = true;
                        break;
                    }
                }
            }
        }

        // When the service is off, a toast prompts the user and the accessibility settings page
        // opens; when it is on, only a toast is shown.
        if (!serviceTurnedOn) {

            Toast.makeText(PermissionAccessibilityActivity.this, "נא להפעיל את Modan Retail תחת הגדרות נגישות!", Toast.LENGTH_LONG).show();
            startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));

        }
        else {
            Toast.makeText(PermissionAccessibilityActivity.this, "הגדרות הנגישות פעילות, אין צורך לעשות כלום בשלב זה", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On Android 11 and later, storage access means all-files access, granted on a settings page
     * that opens only if it is not already granted. Earlier versions ask for the
     * WRITE_EXTERNAL_STORAGE runtime permission. onPostResume turns the read/write button green
     * once access is granted.
     */
    public void OnReqeustWritePermissionClick(View v) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            if (!Environment.isExternalStorageManager()) {

                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 3361);
            }

        }
        else {

            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 3361);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Lets the layout extend past the screen bounds and behind a translucent status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // window can be active when phone is locked
        setShowWhenLocked(true);
        // turn the screen on when the window is shown
        setTurnScreenOn(true);

        // show over the lock screen, dismiss the keyguard and turn the screen on (below API 28 also keep it on)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        }
        else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // hide the system bars (immersive sticky) and disable parts of the status bar
        getWindow().getDecorView().setSystemUiVisibility(50337542);



        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.activity_permission_accessibility);

        deviceAdminButton = findViewById(R.id.device_admin_btn);
        accessibilityButton = findViewById(R.id.button);
        updateVersionButton = findViewById(R.id.permissions_update_version_btn);
        instructionsText = findViewById(R.id.permissions_instructions_tv);
        timeoutSeekBar = findViewById(R.id.permissions_specs_timeout_seekbar);
        specsTimeText = findViewById(R.id.permissions_time_show_specs_tv);
        startTimeText = findViewById(R.id.permissions_start_time_tv);
        endTimeText = findViewById(R.id.permissions_end_time_tv);
        switch24Hour = findViewById(R.id.permissions_24h_switch);
        alertOnPowerLossSwitch = findViewById(R.id.permissions_alert_on_power_loss_switch);

        // Each switch and the seek bar write to the preferences on every change. The listeners are
        // attached before the stored values are restored below, so restoring a value that differs
        // from the current state writes the same value back.
        alertOnPowerLossSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getSharedPreferences("retail_mode_prefs", MODE_PRIVATE).edit().putBoolean("prefs_alert_on_power_loss", isChecked).apply();
            }
        });

        switch24Hour.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getSharedPreferences("retail_mode_prefs", MODE_PRIVATE).edit().putBoolean("prefs_24_active", isChecked).apply();
            }
        });

        // Progress is treated as seconds of spec display, and the label is rebuilt on each change.
        timeoutSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                getSharedPreferences("retail_mode_prefs", MODE_PRIVATE).edit().putInt("prefs_specs_show_time", progress).apply();
                specsTimeText.setText("זמן הצגת מפרט: " + progress + " שניות");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Called after the listener is attached, so the stored value (10 if none) also sets the
        // label text. A stored value equal to the current progress may fire no change, in which
        // case the label keeps its layout text.
        timeoutSeekBar.setProgress(getSharedPreferences("retail_mode_prefs", MODE_PRIVATE).getInt("prefs_specs_show_time", 10));
        // The instructions text can be dragged around with dragListener.
        instructionsText.setOnTouchListener(dragListener);


        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this, DeviceAdminReceiver.class);

        // Needs devicePolicyManager and adminComponent from the two lines above.
        refreshPermissionStatus();

        ModelReporter MR = new ModelReporter(this);
        // The handler uses this thread's looper, here the main one, so ModelReporter runs on the
        // main thread after onCreate returns.
        new android.os.Handler().post(MR);

        // With nothing stored, the hours default to 09:00 to 21:00. The padding follows the same
        // rule as updateTimeText.
        int startHour = getSharedPreferences("retail_mode_prefs", MODE_PRIVATE).getInt("prefs_start_hour", 9);
        int endHour = getSharedPreferences("retail_mode_prefs", MODE_PRIVATE).getInt("prefs_end_hour", 21);
        int startMin = getSharedPreferences("retail_mode_prefs", MODE_PRIVATE).getInt("prefs_start_minute", 0);
        int endMin = getSharedPreferences("retail_mode_prefs", MODE_PRIVATE).getInt("prefs_end_minute", 0);
        String startHourStr = (startHour < 10 ? "0" : "") + startHour;
        String endHourStr = (endHour < 10 ? "0" : "") + endHour;
        String startMinStr = (startMin < 10 ? "0" : "") + startMin;
        String endMinStr = (endMin < 10 ? "0" : "") + endMin;

        startTimeText.setText(startHourStr + ":" + startMinStr);
        endTimeText.setText(endHourStr + ":" + endMinStr);

        // The power-loss alert defaults to on and 24-hour mode to off when no value has been
        // stored.
        switch24Hour.setChecked(getSharedPreferences("retail_mode_prefs", MODE_PRIVATE).getBoolean("prefs_24_active", false));
        alertOnPowerLossSwitch.setChecked(getSharedPreferences("retail_mode_prefs", MODE_PRIVATE).getBoolean("prefs_alert_on_power_loss", true));
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    /**
     * Runs on every return to the screen, for example after granting a permission in settings, so
     * the buttons and instructions show the current state.
     */
    @Override
    public void onPostResume() {

        refreshPermissionStatus();

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        // the setup needs an internet connection, without one the user is told so and the activity closes

        if (!isConnected) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("חובה להפעיל את האינטרנט עבור ההגדרה של התוכנה! התוכנה תסגר, נא להפעיל את האינטרנט ואז להכנס שוב");
            // Both the OK button and any dismissal, including back or a tap outside, finish the
            // activity, so the setup cannot go on offline.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            builder.show();
        }
        else {

            // A new download task starts on each resume that finds a connection.
            PhotoDownloadTask PDT = new PhotoDownloadTask(this);
            PDT.execute();
        }

        Button readWriteButton = findViewById(R.id.showcase_read_write_per_btn);

        // detect read & write permission

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            if (Environment.isExternalStorageManager()) {

                readWriteButton.setEnabled(false);
                readWriteButton.setBackground(AppCompatResources.getDrawable(this, R.drawable.rounded_borders_green));
            }
        }
        else if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, android.os.Process.myPid(),
                android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
            readWriteButton.setEnabled(false);
            readWriteButton.setBackground(AppCompatResources.getDrawable(this, R.drawable.rounded_borders_green));
        }

        // The language name is shown in the default locale, so it contains "עברית" only when the
        // device language is Hebrew; any other language opens this blocking dialog.
        if (!Locale.getDefault().getDisplayLanguage().contains("עברית")) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("נא להגדיר את הטלפון לשפה העברית לפני ההגדרה!");
            builder.setPositiveButton("עבור להגדרות", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Opens the language settings and closes this screen. The user re-enters after
                    // changing the language, and the check runs again on resume.
                    startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCALE_SETTINGS), 0);
                    finish();

                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // the positive button has already opened the settings and finished
                    if (isFinishing()) return;
                    startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCALE_SETTINGS), 0);
                    finish();
                }
            });
            builder.show();
        }

        // The parent's onPostResume runs only after all the checks above.
        super.onPostResume();
    }

    /**
     * The instructions text is cleared and then gets one line for each missing permission. When
     * both permissions are granted, it is replaced by a single all-clear message. Buttons are only
     * switched to the disabled green state and are never reset. Example: admin active but
     * accessibility off leaves only the accessibility line.
     */
    public final void refreshPermissionStatus() {

        // updates the buttons and the instructions text to the granted device admin and accessibility permissions

        instructionsText.setText("");

        boolean adminPermissionGranted = false;

        if (devicePolicyManager.isAdminActive(adminComponent)) {

            adminPermissionGranted = true;
            deviceAdminButton.setEnabled(false);
            deviceAdminButton.setBackground(AppCompatResources.getDrawable(this, R.drawable.rounded_borders_green));
            deviceAdminButton.setText("מנהל מערכת פעיל");
        }
        else {
            instructionsText.append("יש להפעיל הרשאות מנהל!\n");
        }

        boolean accessibilityPermGranted = false;
        // Same accessibility detection as OnOpenAccSettingsClick; a change to the matching rule
        // must be made in both places.
        String service = getPackageName() + "/" + AccessibilityService.class.getCanonicalName();

        int accessibilityEnabled = 0;
        try  {
            accessibilityEnabled = Settings.Secure.getInt(getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
        }
        catch (Settings.SettingNotFoundException e) {
        }

        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        boolean serviceTurnedOn = false;

        if (accessibilityEnabled == 1) {

            String settingValue = Settings.Secure.getString(
                    getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

            if (settingValue != null) {

                splitter.setString(settingValue);

                while(splitter.hasNext()) {

                    String accessibilityService = splitter.next();
                    if (accessibilityService.equalsIgnoreCase(service)) {
                        serviceTurnedOn = true; break;
                    }
                }
            }
        }

        if (serviceTurnedOn) {

            accessibilityButton.setEnabled(false);
            accessibilityButton.setBackground(AppCompatResources.getDrawable(this, R.drawable.rounded_borders_green));
            accessibilityButton.setText("הגדרות נגישות פעילות");
            accessibilityPermGranted = true;
        }
        else {

            instructionsText.append("יש להפעיל הרשאות נגישות!");
        }

        // Replaces, rather than appends, because at this point the text is still empty.
        if (accessibilityPermGranted && adminPermissionGranted) {

            instructionsText.setText("הכל בסדר גמור ומוכן לעבודה!");
        }

    }

    /**
     * The picker has no confirm button: every time change is saved at once through updateTimeText,
     * so closing the dialog keeps the last selection.
     */
    public void OnFinishTimeClick(View v) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_select_time, null);
        alert.setView(dialogView);

        final TimePicker timePicker = dialogView.findViewById(R.id.dialog_time_picker_selector);
        timePicker.setIs24HourView(true);

        final TextView alertSelectedTime = dialogView.findViewById(R.id.dialog_selected_time_tv);
        alertSelectedTime.setText("הגדר זמן סיום");

        final AlertDialog alertDialog = alert.create();

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

                // save the selected end time and show it
                updateTimeText(PermissionAccessibilityActivity.this, false, timePicker.getHour(), timePicker.getMinute());
            }
        });
        // Read before setHour, whose save would otherwise overwrite it with the picker's minute.
        int minute = getSharedPreferences("retail_mode_prefs", MODE_PRIVATE).getInt("prefs_end_minute", 0);
        // setHour fires the listener, which saves the stored hour together with the picker's
        // current minute. setMinute then fires it again, so both stored values are back as they
        // were and the end time text shows them. The listener does not fire when a value is
        // already equal.
        timePicker.setHour(getSharedPreferences("retail_mode_prefs", MODE_PRIVATE).getInt("prefs_end_hour", 21));
        timePicker.setMinute(minute);
        alertDialog.show();
    }

    /**
     * Mirrors OnFinishTimeClick, but uses the start keys and a default of 09:00.
     */
    public void OnStartTimeClick(View v) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_select_time, null);
        alert.setView(dialogView);

        final TimePicker timePicker = dialogView.findViewById(R.id.dialog_time_picker_selector);
        timePicker.setIs24HourView(true);

        final TextView alertSelectedTime = dialogView.findViewById(R.id.dialog_selected_time_tv);
        alertSelectedTime.setText("הגדר זמן התחלה");

        final AlertDialog alertDialog = alert.create();

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

                // save the selected start time and show it
                updateTimeText(PermissionAccessibilityActivity.this, true, timePicker.getHour(), timePicker.getMinute());
            }
        });
        // Read before setHour, whose save would otherwise overwrite it with the picker's minute.
        int minute = getSharedPreferences("retail_mode_prefs", MODE_PRIVATE).getInt("prefs_start_minute", 0);
        // As in the end time dialog, setHour and then setMinute each save through the listener,
        // leaving the stored start hour and minute unchanged.
        timePicker.setHour(getSharedPreferences("retail_mode_prefs", MODE_PRIVATE).getInt("prefs_start_hour", 9));
        timePicker.setMinute(minute);
        alertDialog.show();
    }

    public void OnSwitchClick(View v) {

        // the switches' change listeners in onCreate store their state
    }

    /**
     * Opens the update page in whatever app handles ACTION_VIEW for the URL, usually a browser.
     */
    public void OnUpdateRequestClick(View v) {

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://updates.example/Dispi/ModanRetail/"));
        startActivity(browserIntent);
    }

    /**
     * Deletes the photo and video files in internal storage so that fresh content is loaded the
     * next time that screen opens. File.delete reports failure through its unused return value
     * rather than by throwing, so the toast appears even when the files did not exist. The catch
     * handles exceptions that are thrown, such as a SecurityException.
     */
    public void OnRefreshContentClick(View v) {

        try {

            new File(getFilesDir() + "/photo.png").delete();
            new File(getFilesDir() + "/video.mp4").delete();
            Toast.makeText(PermissionAccessibilityActivity.this, "תוכן נמחק, רענון בהפעלת מסך הבאה", Toast.LENGTH_LONG).show();

            // The button is disabled and faded out over 500 ms, so it can be pressed only once
            // while this activity instance lives.
            v.setEnabled(false);
            v.animate().alpha(0f).setDuration(500).start();
        }
        catch (Exception e) {

            Toast.makeText(PermissionAccessibilityActivity.this, "שגיאה במחיקה " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
