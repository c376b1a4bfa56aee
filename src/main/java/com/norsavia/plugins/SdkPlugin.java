package com.norsavia.plugins;

import com.dorrarex.components.utils.annotations.NotObfuscated;

/**
 * A plugin that the SDK loads from its plugins directory.
 */
@NotObfuscated
public interface SdkPlugin {
    void load(SdkDataProvider sdkDataProvider, SdkPluginEventListener listener);

    void unload();

    void run();
}
