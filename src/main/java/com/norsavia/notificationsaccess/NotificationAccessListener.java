package com.norsavia.notificationsaccess;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Told when the user grants or withdraws the app's notification access.
 */
@PublicAPI
public interface NotificationAccessListener {
    void onNotificationAccessChanged(boolean enabled);
}
