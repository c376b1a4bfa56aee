package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dorrarex.components.webfilter.ProxySettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProxyStoreTest {
    @Test
    public void savedProxiesSurviveReload() {
        Context context = RuntimeEnvironment.getApplication();
        new ProxyStore(context).putProxy("office", "proxy.test", 8080).save();

        ProxyStore reloaded = new ProxyStore(context);
        assertEquals(new ProxySettings.ProxyData("proxy.test", 8080), reloaded.getProxy("office"));
        assertEquals(ProxySettings.ProxyData.EMPTY, reloaded.getProxy("home"));
    }
}
