package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norsavia.NorsaVia;
import com.norsavia.SdkTestSupport;
import com.norsavia.internal2.PluginTestSupport.TestPlugin;
import com.norsavia.plugins.impl.PluginManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The plugin manager as the start made it: no module ships with the SDK here, and a loaded
 * plugin's events mark its module active or stopped, on the native side too.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {
    private PluginManagerImpl manager;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.startSdk();
        manager = PluginManagerImpl.getInstance();
    }

    @Test
    public void withoutModuleAssetsNoPluginIsLoaded() {
        assertTrue(manager.getLoadedPlugins().isEmpty());
        assertTrue(NorsaVia.getPluginManager().getPlugins().isEmpty());
    }

    @Test
    public void aRunningPluginIsActiveUntilItUnloads() throws Exception {
        // The module as the installer describes an unpacked one whose manifest names TestPlugin
        // (the installer's file names are hidden, so the test puts the description in place).
        PluginModule module = new PluginModule("testmodule", new PluginVersion(1, 2, 3),
                new File("testmodule"), TestPlugin.class.getName(), false);
        Field descriptors = PluginManagerImpl.class.getDeclaredField("descriptors");
        descriptors.setAccessible(true);
        Object before = descriptors.get(manager);
        descriptors.set(manager, Collections.singletonMap("testmodule", module));
        try {
            TestPlugin plugin = new TestPlugin();
            plugin.load(new SdkDataProviderImpl(), new PluginEventForwarder(manager));
            plugin.run();
            assertTrue(module.isStale());
            assertEquals("testmodule", SdkTestSupport.stubState("plugins.running"));

            plugin.unload();
            assertFalse(module.isStale());
            assertEquals("", SdkTestSupport.stubState("plugins.running"));
        } finally {
            descriptors.set(manager, before);
        }
    }
}
