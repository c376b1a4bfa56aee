package com.norsavia.internal2;

import android.view.accessibility.AccessibilityEvent;

/**
 * Handles the accessibility events of the types that it subscribed to.
 */
public interface AccessibilityEventListener {
    void onAccessibilityEvent(AccessibilityEvent event);
}
