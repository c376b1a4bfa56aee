package com.norsavia.plugins;

import com.dorrarex.components.utils.annotations.NotObfuscated;

import java.lang.ref.WeakReference;

/**
 * The base Plugin class.
 * Plugin implementations extend this class.
 *
 * @hide
 */
@NotObfuscated
public abstract class BaseSdkPlugin implements SdkPlugin {
    /**
     * Passed as the first argument to the log format string.
     */
    private static final String TAG = BaseSdkPlugin.class.getSimpleName();

    /**
     * Plugin generates error event.
     */
    public static final int EVENT_ERROR = -1;

    /**
     * Plugin generates log event.
     */
    public static final int EVENT_LOG = 0;

    /**
     * Signal that loading process has started.
     */
    public static final int EVENT_LOADING = 1;

    /**
     * Signal that running process has started.
     */
    public static final int EVENT_RUN = 2;

    /**
     * Signal that unloading process has started.
     */
    public static final int EVENT_UNLOADING = 3;

    /**
     * Signal that plugin config for this plugin has been loaded.
     */
    public static final int EVENT_PLUGIN_CONFIG_LOADED = 4;

    /**
     * Held weakly so the plugin does not keep the provider or listener alive. Once either is
     * collected, its getter returns null.
     */
    private WeakReference<SdkDataProvider> dataProviderRef;
    private WeakReference<SdkPluginEventListener> listenerRef;

    /**
     * Basic implementation for load() method.
     * This method just saves {@link SdkPluginEventListener receiver} and {@link SdkDataProvider provider}
     * and then raises {@link #EVENT_LOADING EVENT_LOADING}.
     */
    @Override
    public void load(SdkDataProvider sdkDataProvider, SdkPluginEventListener listener) {
        // Each load replaces both references. EVENT_LOADING is sent after they are stored, so the
        // new listener receives it.
        dataProviderRef = new WeakReference<SdkDataProvider>(sdkDataProvider);
        listenerRef = new WeakReference<SdkPluginEventListener>(listener);
        sendEvent(EVENT_LOADING);
    }

    @Override
    public void unload() {
        // Only raises EVENT_UNLOADING. The references are kept, so later events still reach a
        // listener that is still alive.
        sendEvent(EVENT_UNLOADING);
    }

    @Override
    public void run() {
        sendEvent(EVENT_RUN);
    }

    /**
     * Returns {@link SdkDataProvider data provider} set by {@link #load} method.
     *
     * @return {@link SdkDataProvider} or null if not set.
     */
    @NotObfuscated
    protected SdkDataProvider getSdkDataProvider() {
        // Null before load and after the provider is garbage collected.
        return (dataProviderRef != null) ? dataProviderRef.get() : null;
    }

    /**
     * Returns {@link SdkPluginEventListener listener} set by {@link #load} method.
     *
     * @return listener or null if not set.
     */
    @NotObfuscated
    protected SdkPluginEventListener getSdkPluginEventListener() {
        return (listenerRef != null) ? listenerRef.get() : null;
    }

    /**
     * @see #sendEvent(int, Object)
     */
    public void sendEvent(int id) {
        sendEvent(id, null);
    }

    /**
     * Raises event by sending eventID and data via {@link SdkPluginEventListener#onEvent(SdkPlugin, int, Object)}
     * (if listener was set before).
     *
     * @param id     Event ID.
     * @param object Additional data for event.
     */
    public void sendEvent(int id, final Object object) {
        // Events raised before load, or after the listener is collected, are dropped.
        final SdkPluginEventListener listener = getSdkPluginEventListener();
        if (listener != null) {
            listener.onEvent(this, id, object);
        }
    }

    /**
     * Raises {@link #EVENT_LOG EVENT_LOG} event through {@link #sendEvent(int, Object)}.
     *
     * @param message Log message.
     */
    public void log(String message) {
        sendEvent(EVENT_LOG, message);
    }

    /**
     * The decoded format receives TAG, the class name and the message, in that order.
     */
    private static final String formatMessage(String clazz, String message) {
        return String.format(decodeString(0, 0, 0).intern(), TAG, clazz, message);
    }

    /**
     * Raises {@link #EVENT_LOG EVENT_LOG} in addition format for log string generation.
     *
     * @param clazz   Class when event arises.
     * @param message Log message.
     */
    public void log(String clazz, String message) {
        log(formatMessage(clazz, message));
    }

    /**
     * Raises {@link #EVENT_LOG} event with {@link String#format}
     * usage for log generation.
     *
     * @param clazz   Class when event arises.
     * @param format  Log message formatter.
     * @param args    Log message attributes.
     */
    public void log(String clazz, String format, Object... args) {
        // The arguments are formatted first. The result is then passed as a format argument, so a
        // '%' in it is not interpreted again.
        log(clazz, String.format(format, args));
    }

    /**
     * Sets plugin data by name.
     */
    public abstract boolean setData(String dataName, Object value);

    /**
     * Returns data from the data provider for this plugin class and data name.
     *
     * @param dataName Data name to receive.
     * @return Corresponding data object or null, if none.
     */
    @NotObfuscated
    protected Object getSdkData(String dataName) {
        SdkDataProvider provider = getSdkDataProvider();
        // Lookups are keyed by the runtime class name, so each subclass reads its own data.
        return (provider != null) ? provider.getSdkData(getClass().getName(), dataName) : null;
    }

    /**
     * Returns data corresponding data name and casts it to int.
     *
     * @param dataName Data name.
     * @return Corresponding data object as int or SdkDataProvider.NOT_SPECIFIED.
     */
    @NotObfuscated
    protected int getIntSdkData(String dataName) {
        Object data = getSdkData(dataName);
        // A stored value must be an Integer, or the cast throws ClassCastException. Missing data
        // yields NOT_SPECIFIED (-1), which looks the same as a stored -1.
        return (data != null) ? ((Integer) data).intValue() : SdkDataProvider.NOT_SPECIFIED;
    }

    /**
     * Returns data corresponding data name as String.
     *
     * @param dataName Data name.
     * @return Corresponding data object as String or null.
     */
    @NotObfuscated
    protected String getStringSdkData(String dataName) {
        Object data = getSdkData(dataName);
        return (data != null) ? data.toString() : null;
    }

    // Rebuilds a string from the difference table: each next byte is the previous one minus a table entry plus 4.
    private static String decodeString(int offsetKey, int startKey, int lengthKey) {
        byte[] table = encodedData;
        // With all keys 0, as in formatMessage, this builds 8 bytes from table entries 4 to 10,
        // the whole rest of the table.
        int position = 4 * offsetKey + 4;
        int last = 3 * lengthKey + 8;
        int value = 37 - 4 * startKey;
        int count = -1;
        byte[] decoded = new byte[last];
        last--;

        while (true) {
            count++;
            decoded[count] = (byte) value;
            if (count == last) {
                // The (byte[], int) constructor uses 0 as the high byte, so each char equals its
                // byte value.
                return new String(decoded, 0);
            }
            value = value - table[position] + 4;
            position++;
        }
    }

    private static final byte[] encodedData = {
			/*@0*/ 0x24,(byte) 0x9F,0x5B,0x51,(byte) 0xB6,0x3D,0x19,(byte) 0xB6,0x49,0x0D,(byte) 0xB6
    };

}
