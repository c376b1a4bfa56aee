package com.norsavia.internal2;

import android.database.ContentObserver;

import com.norsavia.notificationsaccess.NotificationAccessListener;

/**
 * Watches the setting of the enabled notification listeners and tells the owner's listener the
 * new access state.
 */
class ProviderObserver extends ContentObserver {
    private final NotificationAccessImpl owner;

    ProviderObserver(NotificationAccessImpl owner) {
        super(null);
        this.owner = owner;
    }

    @Override
    public void onChange(boolean selfChange) {
        NotificationAccessListener listener = owner.listener;
        if (listener != null) {
            listener.onNotificationAccessChanged(owner.isEnabled());
        }
    }
}
