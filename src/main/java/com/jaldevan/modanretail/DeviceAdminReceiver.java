package com.jaldevan.modanretail;

/**
 * The device admin component the setup screen asks the user to activate. The platform's
 * callbacks are enough; the policies it declares are in res/xml/device_admin.xml.
 */
public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {
}
