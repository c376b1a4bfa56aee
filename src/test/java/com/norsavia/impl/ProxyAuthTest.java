package com.norsavia.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norsavia.NorsaVia;
import com.norsavia.internal2.ProxyAuthData;
import com.norsavia.internal2.SdkCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxyAuthTest {
    @Test
    public void hostsAnswerReachesTheWaitingAsker() {
        ProxyAuth auth = SdkCore.getInstance().getProxyAuth();
        Thread asker = Thread.currentThread();
        NorsaVia.setProxyAuthListener(() -> {
            // The host answers once the asker waits, as a user typing into a dialog does.
            while (asker.getState() != Thread.State.WAITING) {
                Thread.yield();
            }
            NorsaVia.setProxyData("u", "p");
        });
        try {
            auth.askLoginAndPassword();
        } finally {
            NorsaVia.setProxyAuthListener(null);
        }
        ProxyAuthData data = SdkCore.getInstance().getProxyAuthData2();
        assertEquals("u", data.getLogin());
        assertEquals("p", data.getPassword());
    }

    @Test
    public void withoutListenerNothingIsAsked() {
        ProxyAuth auth = new ProxyAuth();
        auth.askLoginAndPassword();
        assertNull(auth.getProxyAuthData().getLogin());
    }
}
