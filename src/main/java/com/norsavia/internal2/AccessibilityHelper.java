package com.norsavia.internal2;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Reads and opens the system's accessibility settings.
 */
public final class AccessibilityHelper {
    private AccessibilityHelper() {
    }

    /**
     * True when accessibility is on and the enabled services include the given one.
     */
    public static boolean isAccessibilityServiceEnabled(Context context, String serviceKey) {
        if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 1) {
            return false;
        }
        String services = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (services == null) {
            return false;
        }
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(services);
        for (String service : splitter) {
            if (service.equalsIgnoreCase(serviceKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @throws android.content.ActivityNotFoundException if the device has no such screen
     */
    public static void openAccessibilitySettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
