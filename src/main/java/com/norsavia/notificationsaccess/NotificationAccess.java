package com.norsavia.notificationsaccess;

import android.content.Intent;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Public SDK contract: isEnabled reports the current notification access state, and changes to
 * that state go to the listener given to setListener.
 */
@PublicAPI
public interface NotificationAccess {
    /**
     * Indicates whether the application is allowed to access notifications.
     */
    public boolean isEnabled();

    /**
     * Returns intent for changing permissions.
     */
    public Intent getGrantingIntent();

    /**
     * Set NotificationAccessListener for listening changes of NotificationAccess class
     * @param notificationAccessListener listener to notify about changes
     */
    public void setListener(NotificationAccessListener notificationAccessListener);
}
