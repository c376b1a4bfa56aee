package com.norsavia.internal2;

import static com.norsavia.internal2.CallFilterTestSupport.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.norsavia.NorsaVia;
import com.norsavia.antispam.CallFilterControl;
import com.norsavia.antispam.CallFilterItem;
import com.norsavia.antispam.impl.AntiSpamStorage;
import com.norsavia.internal2.CallFilterTestSupport.MemoryStorage;
import com.norsavia.internal2.CallFilterTestSupport.RecordingFilter;
import com.norsavia.license.SdkLicenseViolationException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Iterator;

@RunWith(RobolectricTestRunner.class)
public class CallFilterControlImplTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CallFilterControl control;

    @After
    public void tearDown() {
        if (control != null && control.isFiltering()) {
            control.stopFiltering();
        }
        CallFilterTestSupport.resetMonitor();
    }

    @Test
    public void listsAreEditedAndPersistThroughTheHostStorage() throws Exception {
        MemoryStorage storage = new MemoryStorage();
        control = CallFilterTestSupport.newControl(app, storage, null);
        assertEquals(0, control.addToBlackList(item(2, null, "5550001111")));
        assertEquals(-2, control.addToBlackList(item(2, null, "5550001111")));
        assertEquals(-2, control.addToWhiteList(item(2, null, "5550001111")));
        assertEquals(-4, control.addToBlackList(item(0, null, "5550002222")));
        assertEquals(0, control.addToWhiteList(item(3, "hello", null)));
        CallFilterItem black = control.getBlackListItem(0);
        assertEquals("5550001111", black.getPhoneNumberMask());
        assertEquals(2, black.getEventType());
        assertNull(control.getBlackListItem(1));
        control.setFilteringMode(1);
        control.saveChanges();

        AntiSpamStorage reloaded = AntiSpamStorage.newInstance(app, storage);
        assertEquals(1, reloaded.getBlackWhiteFlags());
        assertEquals(1, reloaded.getBlackListCount());
        assertEquals("hello", reloaded.getItem(2, 0).mTextMask);

        Iterator<CallFilterItem> it = control.getBlackList();
        assertTrue(it.hasNext());
        assertEquals("5550001111", it.next().getPhoneNumberMask());
        it.remove();
        assertEquals(0, control.getBlackListItemsCount());
        assertEquals(1, control.getWhiteListItemsCount());
    }

    @Test
    public void aRingingCallIsEndedWhenBlackListedAndPassesWhenWhiteListed() throws Exception {
        RecordingFilter filter = new RecordingFilter();
        control = CallFilterTestSupport.newControl(app, new MemoryStorage(), filter);
        control.setFilteringMode(3);
        control.addToBlackList(item(1, null, "5550001111"));
        control.addToWhiteList(item(1, null, "5550002222"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(5, new Notification());
        control.startFiltering();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "+15550001111");
        assertEquals(Arrays.asList("black +15550001111 CallArrived", "blocked +15550001111 CallArrived"), filter.calls);
        CallBlocker ring = CommEventMonitor.getInstance(app).getCallEvents().next();
        assertTrue(ring.isAborted());
        // DeviceHelper.resetTelephony ran: it cancels the call notification before ending the call
        assertNull(shadowOf(nm).getNotification(5));

        filter.calls.clear();
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "+15550002222");
        assertEquals(Arrays.asList("white +15550002222 CallArrived"), filter.calls);
    }

    @Test
    public void creatingTheControlWithoutALicenceIsRefused() {
        try {
            NorsaVia.getCallFilterControl(new MemoryStorage(), null, app);
            throw new AssertionError("created without a licence");
        } catch (SdkLicenseViolationException expected) {
            assertNotNull(expected);
        }
    }
}
