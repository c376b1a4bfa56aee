package com.norsavia.plugins;

import com.dorrarex.components.utils.annotations.PublicAPI;

import java.util.List;

/**
 * The plugins that the SDK runs.
 */
@PublicAPI
public interface PluginManager {
    List<Plugin> getPlugins();
}
