package com.norsavia.plugins;

import com.dorrarex.components.utils.annotations.NotObfuscated;

/**
 * Interface declaring plugin communication with environment.
 *
 * @hide
 */
@NotObfuscated
public interface SdkDataProvider {
    /**
     * Constant indicating that data value is not specified.
     */
    static final int NOT_SPECIFIED = -1;

    /**
     * ID name of the path to the native libraries.
     */
    static final String ID_NAME_PATH_TO_NATIVE_LIBRARIES = "path_to_native_libraries";

    /**
     * ID name of a pointer to locator in the native code.
     */
    static final String ID_NAME_LOCATOR_NATIVE_POINTER = "locator_native_pointer";

    /**
     * ID name of the path to the Plugin config.
     */
    static final String ID_NAME_PATH_TO_PLUGIN_CONFIG = "path_to_plugin_config";

    /**
     * ID name of partner number.
     */
    static final String ID_NAME_PARTNER_NUMBER = "partner_number";

    /**
     * Returns data according to plugin name (class name) and data ID name.
     *
     * @param pluginName Plugin name (class name).
     * @param idName     ID name to retrieve data.
     * @return data corresponding ID name.
     */
    Object getSdkData(String pluginName, String idName);

    /**
     * Sets data according to plugin name (class name) and data ID name.
     *
     * @param pluginName Plugin name (class name).
     * @param idName     ID name to be set for data.
     * @param data       data to be set
     */
    void setSdkData(String pluginName, String idName, Object data);
}
