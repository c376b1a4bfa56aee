package com.norsavia.internal2;

import static com.norsavia.internal2.CallFilterTestSupport.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.norsavia.antispam.CallFilterEventOrigin;
import com.norsavia.internal2.CallFilterTestSupport.MemoryStorage;
import com.norsavia.internal2.CallFilterTestSupport.RecordingFilter;
import com.norsavia.internal2.CallFilterTestSupport.RowsProvider;
import com.norsavia.securesms.SecureSmsCallback;
import com.norsavia.securesms.SecureSmsFilterItem;
import com.norsavia.securesms.SecureSmsHandleResult;
import com.norsavia.securesms.SecureSmsManager;
import com.norsavia.securesms.SecureSmsSettingsStorage;
import com.norsavia.securesms.SmsInfo;
import com.norsavia.shared.cellmon.SMSReceiver;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SecureSmsFilterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<SmsInfo> received = new ArrayList<SmsInfo>();
    private SecureSmsHandleResult answer = SecureSmsHandleResult.Block;
    private final SecureSmsCallback callback = sms -> {
        received.add(sms);
        return answer;
    };

    @After
    public void tearDown() {
        CallFilterTestSupport.resetMonitor();
    }

    @Test
    public void anSmsFromAListedSenderGoesToTheHostAndABlockStopsTheListFilter() throws Exception {
        RecordingFilter listFilter = new RecordingFilter();
        CallFilterControlImpl control = CallFilterTestSupport.newControl(app, new MemoryStorage(), listFilter);
        control.setFilteringMode(1);
        control.addToBlackList(item(2, null, "+12345678901"));
        control.addToBlackList(item(2, null, "+15550001234"));
        control.startFiltering();
        SecureSmsManager manager = newManager(new MemoryStorage());
        manager.addFilterItem(new SecureSmsFilterItem("+12345678901"));
        manager.startFiltering();
        try {
            String action = SMSReceiver.createReceiverFilter().getAction(0);
            app.sendOrderedBroadcast(new Intent(action).putExtra("pdus", new Object[] { CallFilterTestSupport.helloPdu() }), null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, received.size());
            assertEquals("+12345678901", received.get(0).getSmsPhoneNumber());
            assertEquals("hello", received.get(0).getSmsBody());
            assertTrue(received.get(0).isIncoming());
            assertTrue(listFilter.calls.isEmpty());

            // a sender on no secure list, and a secure sender that the host lets through, reach the list filter
            CommEventMonitor monitor = CommEventMonitor.getInstance(app);
            assertTrue(monitor.onSmsBroadcast("+15550001234", "two", 0));
            answer = SecureSmsHandleResult.Allow;
            assertTrue(monitor.onSmsBroadcast("+12345678901", "three", 0));
            assertEquals(2, received.size());
            assertEquals(4, listFilter.calls.size());
        } finally {
            manager.stopFiltering();
            control.stopFiltering();
        }
    }

    @Test
    public void theSecureListIsKeptInTheHostStorage() throws Exception {
        MemoryStorage storage = new MemoryStorage();
        SecureSmsManager manager = newManager(storage);
        assertTrue(manager.addFilterItem(new SecureSmsFilterItem("+1 555 000-1111")));
        assertFalse(manager.addFilterItem(new SecureSmsFilterItem("+15550001111")));
        assertTrue(manager.addFilterItem(new SecureSmsFilterItem("+15550002222")));
        assertTrue(manager.removeFilterItem(new SecureSmsFilterItem("+15550002222")));
        manager.saveChanges();

        SecureSmsSettingsStorage reloaded = SecureSmsSettingsStorage.newInstance(app, storage);
        assertEquals(1, reloaded.getCount());
        Iterator<SecureSmsFilterItem> it = newManager(storage).getFilters();
        assertEquals(new SecureSmsFilterItem("+15550001111"), it.next());
        assertFalse(it.hasNext());
    }

    @Test
    public void storedMessagesFromListedSendersAreHandedOverAndBlockedOnesRemoved() throws Exception {
        RowsProvider sms = Robolectric.setupContentProvider(RowsProvider.class, CallFilterContract.callFilterUri.getAuthority());
        long now = System.currentTimeMillis();
        sms.rows.add(new Object[] { "hello", "+12345678901", 7L, now });
        sms.rows.add(new Object[] { "other", "+15550001234", 8L, now });
        SecureSmsManager manager = newManager(new MemoryStorage());
        manager.addFilterItem(new SecureSmsFilterItem("+12345678901"));
        manager.processInbox();
        assertEquals(1, received.size());
        assertFalse(received.get(0).isIncoming());
        assertEquals(1, sms.updates.size());
        assertEquals(1, sms.deletes.size());
        assertTrue(sms.deletes.get(0), sms.deletes.get(0).contains("7"));
    }

    /**
     * The manager over a filter built past its licence check: the filter constructor's statements
     * after LicenseChecker.check(), on an instance allocated without the constructor.
     */
    private SecureSmsManager newManager(MemoryStorage storage) throws Exception {
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        SecureSmsFilter filter = (SecureSmsFilter) unsafe.allocateInstance(SecureSmsFilter.class);
        ReflectionHelpers.setField(filter, "recentSms", new Vector<SmsInfo>(3));
        ReflectionHelpers.setField(filter, "callback", callback);
        ReflectionHelpers.setField(filter, "appContext", app);
        ReflectionHelpers.setField(filter, "settingsStorage", SecureSmsSettingsStorage.newInstance(app, storage));
        SecureSmsManager manager = (SecureSmsManager) unsafe.allocateInstance(SecureSmsManager.class);
        ReflectionHelpers.setField(manager, "engine", filter);
        return manager;
    }

    @Test
    public void aMessageRepeatedAcrossATenSecondMarkIsFoundInHashedSets() {
        // Under 10000 ms apart counts as the same message, also when the times straddle 20000.
        Set<SmsInfo> seen = new HashSet<SmsInfo>();
        seen.add(new SmsInfo(19_999, "+15550001234", "one", true));
        assertTrue(seen.contains(new SmsInfo(20_001, "+15550001234", "one", true)));

        // CommEventMonitor finds a repeated broadcast in such a map.
        Map<BlockedCallRecord, Boolean> broadcasts = new LinkedHashMap<BlockedCallRecord, Boolean>();
        broadcasts.put(broadcast(19_999), true);
        assertTrue(broadcasts.containsKey(broadcast(20_001)));
    }

    private BlockedCallRecord broadcast(long timestamp) {
        BlockedCallRecord record = new BlockedCallRecord(app, CallFilterEventOrigin.SMSBroadcastReceiver);
        record.timestamp = timestamp;
        record.address = "+15550001234";
        record.number = "one";
        return record;
    }
}
