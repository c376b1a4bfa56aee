package com.norsavia.internal2;

import com.norsavia.SdkTestSupport;
import com.norsavia.plugins.BaseSdkPlugin;
import com.norsavia.plugins.impl.KfpStatisticPluginImpl;

import java.io.File;
import java.lang.reflect.Constructor;

/**
 * Test support for the plugins: a plugin of the tests' own, and the statistics plugin's wrapper
 * around it as PluginManagerImpl.getPlugins builds it for the maker's module (which is not here).
 */
public final class PluginTestSupport {

    /** A plugin of the tests' own: BaseSdkPlugin's events, nothing else. */
    public static class TestPlugin extends BaseSdkPlugin {
        @Override
        public boolean setData(String key, Object data) {
            return false;
        }
    }

    private PluginTestSupport() {
    }

    /** The statistics plugin's wrapper over a TestPlugin, on the started SDK. */
    public static KfpStatisticPluginImpl statisticsPlugin() throws Exception {
        SdkTestSupport.startSdk();
        PluginModule module = new PluginModule("stats", new PluginVersion(1, 0, 0), new File("stats"),
                TestPlugin.class.getName(), false);
        Constructor<KfpStatisticPluginImpl> constructor = KfpStatisticPluginImpl.class
                .getDeclaredConstructor(com.norsavia.plugins.SdkPlugin.class, PluginModule.class);
        constructor.setAccessible(true);
        return constructor.newInstance(new TestPlugin(), module);
    }

    /** Waits up to 5 s for the native stand-in to be told value under key; returns what it holds. */
    public static String awaitStubState(String key, String value) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!value.equals(SdkTestSupport.stubState(key)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return SdkTestSupport.stubState(key);
    }
}
