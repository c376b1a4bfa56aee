package com.norsavia.internal2;

import android.util.Log;

import com.norsavia.plugins.BaseSdkPlugin;
import com.norsavia.plugins.SdkPlugin;
import com.norsavia.plugins.SdkPluginEventListener;
import com.norsavia.plugins.impl.PluginManagerImpl;

/**
 * Hands a plugin's events to the plugin manager: a running plugin is started on the native side
 * and marked active, an unloading one is stopped and marked inactive; logs and errors are logged.
 * The module's stale flag is that mark: PluginManagerImpl.getPlugins lists only modules with it set.
 */
public class PluginEventForwarder implements SdkPluginEventListener {
    private static final String TAG = PluginEventForwarder.class.getSimpleName();

    private final PluginManagerImpl manager;

    public PluginEventForwarder(PluginManagerImpl manager) {
        this.manager = manager;
    }

    @Override
    public void onEvent(SdkPlugin plugin, int id, Object data) {
        PluginModule descriptor = PluginManagerImpl.findDescriptorFor(manager, plugin.getClass().getName());
        switch (id) {
            case BaseSdkPlugin.EVENT_RUN:
                if (descriptor != null) {
                    PluginManagerImpl.runPlugin(manager, descriptor.getModuleName());
                    descriptor.setStale(true);
                }
                break;
            case BaseSdkPlugin.EVENT_UNLOADING:
                if (descriptor != null) {
                    PluginManagerImpl.stopPlugin(manager, descriptor.getModuleName());
                    descriptor.setStale(false);
                }
                break;
            case BaseSdkPlugin.EVENT_LOG:
                Log.i(TAG, String.valueOf(data));
                break;
            case BaseSdkPlugin.EVENT_ERROR:
                Log.e(TAG, String.valueOf(data));
                break;
            default:
                break;
        }
    }
}
