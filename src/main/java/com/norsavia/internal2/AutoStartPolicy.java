package com.norsavia.internal2;

import android.content.Context;

import com.norsavia.StartReceiver;

/**
 * Decides whether the SDK may start its service by itself: only when the host declares the
 * StartReceiver that restarts it after boot.
 */
final class AutoStartPolicy {
    private static volatile boolean autoStartAllowed;

    private AutoStartPolicy() {
    }

    static void init(Context context) {
        autoStartAllowed = ComponentVerifier.hasReceiver(context, StartReceiver.class);
    }

    static boolean isAutoStartAllowed(Context context) {
        return autoStartAllowed;
    }
}
