package com.norsavia.internal2;

import static com.norsavia.internal2.CallFilterTestSupport.item;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.provider.CallLog;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.norsavia.internal2.CallFilterTestSupport.MemoryStorage;
import com.norsavia.internal2.CallFilterTestSupport.RecordingFilter;
import com.norsavia.internal2.CallFilterTestSupport.RowsProvider;
import com.norsavia.shared.cellmon.CallNotificationBlocker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationListenerService;

/** The call notification blocker runs from the end of a blocked call until its call-log row is deleted. */
@RunWith(RobolectricTestRunner.class)
public class CallNotificationBlockerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        CallFilterTestSupport.resetMonitor();
    }

    @Test
    public void aBlockedCallsCallNotificationIsCancelled() throws Exception {
        RowsProvider calls = Robolectric.setupContentProvider(RowsProvider.class, CallLog.AUTHORITY);
        CallFilterControlImpl control = CallFilterTestSupport.newControl(app, new MemoryStorage(), new RecordingFilter());
        control.setFilteringMode(1);
        control.addToBlackList(item(1, null, "5550001111"));
        control.startFiltering();
        CallNotificationBlocker blocker = Robolectric.setupService(CallNotificationBlocker.class);
        ShadowNotificationListenerService shadow = shadowOf(blocker);
        try {
            CallFilterTestSupport.awaitBaselines(CommEventMonitor.getInstance(app));
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "+15550001111");
            post(blocker, shadow, 1);
            assertEquals(0, blocker.getActiveNotifications().length);

            // once the blocked call's log row is gone, call notifications stay
            calls.rows.add(new Object[] { 5L, "+15550001111", 1 });
            app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
            post(blocker, shadow, 2);
            assertEquals(1, blocker.getActiveNotifications().length);
        } finally {
            control.stopFiltering();
        }
    }

    private static void post(CallNotificationBlocker blocker, ShadowNotificationListenerService shadow, int id) {
        Notification notification = new Notification();
        notification.category = Notification.CATEGORY_CALL;
        shadow.addActiveNotification("com.android.dialer", id, notification);
        StatusBarNotification[] active = blocker.getActiveNotifications();
        blocker.onNotificationPosted(active[active.length - 1]);
    }
}
