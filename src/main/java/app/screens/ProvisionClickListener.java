/*
 * Dialog button listener that ignores which button was pressed and launches the platform's
 * managed-profile provisioning flow. It passes the activity's adminComponent as the admin that
 * will own the new profile, and starts the intent from that same activity.
 */
package app.screens;

import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;

import com.jaldevan.modanretail.PermissionAccessibilityActivity;

/**
 * Starts setting up a work profile managed by this app's device admin component.
 */
public class ProvisionClickListener implements DialogInterface.OnClickListener {

    private final PermissionAccessibilityActivity activity;

    public ProvisionClickListener(PermissionAccessibilityActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, activity.adminComponent);
        activity.startActivity(intent);
    }
}
