package com.evvania.ksn.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.norsavia.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceLocatorTest {
    @Test
    public void initGivesAHandleAndUpdatesReachTheNativeSide() throws Exception {
        SdkTestSupport.startSdk();
        ServiceLocator locator = ServiceLocator.getInstance();
        assertNotEquals(0, locator.getHandle());
        assertTrue(locator.getSystemSettings().getArchitecture() >= 0);

        locator.refreshSettings();
        assertEquals(String.valueOf(locator.getHandle()), SdkTestSupport.stubState("locator.settings"));
        locator.updateProxy("h", 8080);
        assertEquals("h:8080", SdkTestSupport.stubState("locator.proxy"));
    }
}
