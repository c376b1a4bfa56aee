package com.norsavia.plugins;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * A running plugin as the host sees it.
 */
@PublicAPI
public interface Plugin {
    String getName();

    String getVersion();

    /**
     * Hands the plugin a value under one of its keys.
     *
     * @return true if the plugin took it
     */
    boolean setData(String key, Object value);
}
