package com.norsavia.internal2;

import android.database.ContentObserver;

/**
 * Watches the accessibility settings and tells the controller's state listeners, on the main
 * thread, when the SDK's service is turned on or off.
 */
class SettingsObserver2 extends ContentObserver {
    private final AccessibilityController2 owner;

    SettingsObserver2(AccessibilityController2 owner) {
        super(owner.mainHandler);
        this.owner = owner;
    }

    @Override
    public void onChange(boolean selfChange) {
        boolean enabled = AccessibilityHelper.isAccessibilityServiceEnabled(owner.context, owner.getServicePackageKey());
        synchronized (owner.stateListeners) {
            if (enabled == owner.accessibilityEnabled) {
                return;
            }
            owner.accessibilityEnabled = enabled;
            for (AccessibilityEventListener2 listener : owner.stateListeners) {
                listener.notifyStateChanged(enabled);
            }
        }
    }
}
