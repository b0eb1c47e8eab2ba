/*
 * Accessibility service whose event and interrupt callbacks do nothing; enabling it only has to
 * make it appear among the system's enabled services.
 */
package com.jaldevan.modanretail;

import android.view.accessibility.AccessibilityEvent;

/**
 * The accessibility service the setup screen asks the user to enable. The screen only checks that
 * it is on; the display code that uses it is not part of this project.
 */
public class AccessibilityService extends android.accessibilityservice.AccessibilityService {

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

    }

    @Override
    public void onInterrupt() {

    }
}
