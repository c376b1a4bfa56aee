package com.norsavia.internal2;

import com.norsavia.shared.SdkUtils;

public class ConfigAccess {
    private int timeout;
    private int height;
    private String title;
    private SdkUtils.DeviceType deviceType;
    private int limit;
    private int offset;
    private int width;
    private boolean visible;
    private int delay;
    private String summary;
    private boolean enabled;

    /**
     * Private no-argument constructor, so outside code must use the token constructor.
     */
    private ConfigAccess() {
    }

    /**
     * The token is ignored; it only has to be supplied to create an instance.
     */
    public ConfigAccess(ConfigAccessToken token) {
        this();
    }

    /**
     * A null config throws NullPointerException before anything is stored; the same holds for
     * every accessor here.
     */
    public static String setTitle(ConfigAccess config, String value) {
        config.title = value;
        return value;
    }

    public static String setSummary(ConfigAccess config, String value) {
        config.summary = value;
        return value;
    }

    public static boolean setEnabled(ConfigAccess config, boolean value) {
        config.enabled = value;
        return value;
    }

    public static boolean setVisible(ConfigAccess config, boolean value) {
        config.visible = value;
        return value;
    }

    public static int setWidth(ConfigAccess config, int value) {
        config.width = value;
        return value;
    }

    /**
     * Null is accepted and stored, and getDeviceType then returns null.
     */
    public static SdkUtils.DeviceType setDeviceType(ConfigAccess config, SdkUtils.DeviceType value) {
        config.deviceType = value;
        return value;
    }

    public static int setHeight(ConfigAccess config, int value) {
        config.height = value;
        return value;
    }

    public static int setLimit(ConfigAccess config, int value) {
        config.limit = value;
        return value;
    }

    public static int setOffset(ConfigAccess config, int value) {
        config.offset = value;
        return value;
    }

    public static int setDelay(ConfigAccess config, int value) {
        config.delay = value;
        return value;
    }

    public static int setTimeout(ConfigAccess config, int value) {
        config.timeout = value;
        return value;
    }

    /**
     * Returns null until setTitle has stored a non-null value.
     */
    public static String getTitle(ConfigAccess config) {
        return config.title;
    }

    public static String getSummary(ConfigAccess config) {
        return config.summary;
    }

    public static boolean isEnabled(ConfigAccess config) {
        return config.enabled;
    }

    public static boolean isVisible(ConfigAccess config) {
        return config.visible;
    }

    public static int getWidth(ConfigAccess config) {
        return config.width;
    }

    public static SdkUtils.DeviceType getDeviceType(ConfigAccess config) {
        return config.deviceType;
    }

    public static int getHeight(ConfigAccess config) {
        return config.height;
    }

    public static int getLimit(ConfigAccess config) {
        return config.limit;
    }

    public static int getOffset(ConfigAccess config) {
        return config.offset;
    }

    public static int getDelay(ConfigAccess config) {
        return config.delay;
    }

    public static int getTimeout(ConfigAccess config) {
        return config.timeout;
    }
}
