package com.norsavia.internal2;

import static com.norsavia.internal2.CallFilterTestSupport.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.norsavia.internal2.CallFilterTestSupport.MemoryStorage;
import com.norsavia.internal2.CallFilterTestSupport.RecordingFilter;
import com.norsavia.internal2.CallFilterTestSupport.RowsProvider;
import com.norsavia.shared.cellmon.SMSReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommEventMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final RecordingFilter filter = new RecordingFilter();
    private CallFilterControlImpl control;

    @Before
    public void setUp() throws Exception {
        control = CallFilterTestSupport.newControl(app, new MemoryStorage(), filter);
    }

    @After
    public void tearDown() {
        if (control.isFiltering()) {
            control.stopFiltering();
        }
        CallFilterTestSupport.resetMonitor();
    }

    @Test
    public void anSmsBroadcastFromABlackListedSenderIsAborted() {
        control.setFilteringMode(1);
        control.addToBlackList(item(2, null, "+12345678901"));
        control.startFiltering();
        final List<Intent> lower = new ArrayList<Intent>();
        String action = SMSReceiver.createReceiverFilter().getAction(0);
        IntentFilter lowFilter = new IntentFilter(action);
        lowFilter.setPriority(0);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lower.add(intent);
            }
        }, lowFilter);
        Intent sms = new Intent(action).putExtra("pdus", new Object[] { CallFilterTestSupport.helloPdu() });

        // Below API 19 the receiver aborts the ordered broadcast
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        try {
            app.sendOrderedBroadcast(sms, null);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(Arrays.asList("black +12345678901 SMSBroadcastReceiver", "blocked +12345678901 SMSBroadcastReceiver"),
                filter.calls);
        BlockedCallRecord event = CommEventMonitor.getInstance(app).getSmsEvents().next();
        assertEquals("hello", event.number);
        assertTrue(event.isAborted());
        assertTrue(lower.isEmpty());

        // The same message again is not filtered twice; from API 19 on it can't be aborted
        filter.calls.clear();
        app.sendOrderedBroadcast(sms, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(filter.calls.isEmpty());
        assertEquals(1, lower.size());
    }

    @Test
    public void newCallLogAndInboxRowsOfBlackListedEventsAreDeleted() throws Exception {
        RowsProvider calls = Robolectric.setupContentProvider(RowsProvider.class, CallLog.AUTHORITY);
        RowsProvider sms = Robolectric.setupContentProvider(RowsProvider.class, CallFilterContract.callFilterUri.getAuthority());
        calls.rows.add(new Object[] { 4L, "+15550001111", 1 });
        control.setFilteringMode(1);
        control.addToBlackList(item(1, null, "5550001111"));
        control.addToBlackList(item(2, "hello", null));
        control.startFiltering();
        CallFilterTestSupport.awaitBaselines(CommEventMonitor.getInstance(app));

        // Only the rows added after the start count; an outgoing call (type 2) is left alone
        calls.rows.add(new Object[] { 5L, "+15550001111", 1 });
        calls.rows.add(new Object[] { 6L, "+15550001111", 2 });
        app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        assertEquals(Arrays.asList(CallLog.Calls.CONTENT_URI + " [5]"), calls.deletes);
        assertEquals(Arrays.asList("black +15550001111 CallLogChanged", "blocked +15550001111 CallLogChanged"), filter.calls);

        sms.rows.add(new Object[] { 7L, 7L, "+12345678901", "Say hello", System.currentTimeMillis() });
        app.getContentResolver().notifyChange(CallFilterContract.callFilterUri, null);
        assertEquals(1, sms.updates.size());
        assertEquals(1, sms.deletes.size());
        assertTrue(sms.deletes.get(0), sms.deletes.get(0).contains("7 [Say hello]"));
    }

    @Test
    public void aCallOnNoListIsDecidedByTheHostAtTheRingAndAtItsLogRow() throws Exception {
        RowsProvider calls = Robolectric.setupContentProvider(RowsProvider.class, CallLog.AUTHORITY);
        control.setFilteringMode(3);
        control.startFiltering();
        CommEventMonitor monitor = CommEventMonitor.getInstance(app);
        CallFilterTestSupport.awaitBaselines(monitor);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "+15550003333");
        CallBlocker ring = monitor.getCallEvents().next();
        assertTrue(ring.isReady());
        assertFalse(ring.isAborted());

        filter.answer = 2;
        calls.rows.add(new Object[] { 8L, "+15550003333", 1 });
        app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        assertEquals(Arrays.asList("both +15550003333 true CallArrived", "both +15550003333 false CallLogChanged"),
                filter.calls);
        assertEquals(Arrays.asList(CallLog.Calls.CONTENT_URI + " [8]"), calls.deletes);
        assertFalse(monitor.getCallEvents().hasNext());
    }
}
