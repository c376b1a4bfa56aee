package com.norsavia.plugins;

import com.dorrarex.components.utils.annotations.NotObfuscated;

/**
 * Told of a plugin's events: {@link BaseSdkPlugin}'s EVENT_* ids, with their data.
 */
@NotObfuscated
public interface SdkPluginEventListener {
    void onEvent(SdkPlugin plugin, int id, Object data);
}
