package com.norsavia.internal2;

import android.database.ContentObserver;

/**
 * Watches the accessibility settings and tells the controller's state listeners, on the main
 * thread, when the SDK's service is turned on or off.
 */
class AccessibilitySettingsObserver extends ContentObserver {
    private final AccessibilityEventDispatcher owner;

    AccessibilitySettingsObserver(AccessibilityEventDispatcher owner) {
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
            for (AccessibilityServiceStateListener listener : owner.stateListeners) {
                listener.notifyStateChanged(enabled);
            }
        }
    }
}
