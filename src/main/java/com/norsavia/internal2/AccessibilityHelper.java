package com.norsavia.internal2;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.accessibility.AccessibilityEvent;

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

    /**
     * The event's text parts joined in order, or "" when it has none.
     */
    public static String getEventText(AccessibilityEvent event) {
        StringBuilder text = new StringBuilder();
        for (CharSequence part : event.getText()) {
            if (part != null) {
                text.append(part);
            }
        }
        return text.toString();
    }

    /**
     * True when the whole text is a web address, with or without its scheme.
     */
    public static boolean isBrowserUrl(String text) {
        return text != null && Patterns.WEB_URL.matcher(text.trim()).matches();
    }
}
