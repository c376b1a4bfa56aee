package com.norsavia.internal2;

import static com.norsavia.internal2.CallFilterTestSupport.item;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.ContactsContract;

import com.norsavia.internal2.CallFilterTestSupport.MemoryStorage;
import com.norsavia.internal2.CallFilterTestSupport.RecordingFilter;
import com.norsavia.internal2.CallFilterTestSupport.RowsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each filtering mode on one allowed and one refused SMS, through the monitor's broadcast entry. */
@RunWith(RobolectricTestRunner.class)
public class SettingsCallFilterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final RecordingFilter filter = new RecordingFilter();
    private CallFilterControlImpl control;
    private CommEventMonitor monitor;

    @Before
    public void setUp() throws Exception {
        control = CallFilterTestSupport.newControl(app, new MemoryStorage(), filter);
        control.addToBlackList(item(2, null, "+12345678901"));
        control.addToWhiteList(item(2, null, "+15550009999"));
        control.startFiltering();
        monitor = CommEventMonitor.getInstance(app);
    }

    @After
    public void tearDown() {
        control.stopFiltering();
        CallFilterTestSupport.resetMonitor();
    }

    @Test
    public void blackListOnlyBlocksListedSenders() {
        control.setFilteringMode(1);
        assertTrue(monitor.onSmsBroadcast("+12345678901", "one", 0));
        assertFalse(monitor.onSmsBroadcast("+15550001234", "two", 0));
    }

    @Test
    public void whiteListOnlyBlocksEveryoneElse() {
        control.setFilteringMode(2);
        assertFalse(monitor.onSmsBroadcast("+15550009999", "one", 0));
        assertTrue(monitor.onSmsBroadcast("+15550001234", "two", 0));
    }

    @Test
    public void onBothListsTheHostDecidesWhatIsOnNoList() {
        control.setFilteringMode(3);
        filter.answer = 2;
        assertTrue(monitor.onSmsBroadcast("+15550001234", "one", 0));
        filter.answer = 1;
        assertFalse(monitor.onSmsBroadcast("+15550001234", "two", 0));
        filter.answer = 0;
        try {
            monitor.onSmsBroadcast("+15550001234", "three", 0);
            throw new AssertionError("an answer other than 1 or 2 was taken");
        } catch (IllegalStateException expected) {
            // the custom filter answered neither allow nor block
        }
    }

    @Test
    public void nonNumericSendersAreBlockedWhenAsked() {
        control.setFilteringMode(1);
        control.blockNonNumericNumbers(true);
        assertTrue(monitor.onSmsBroadcast("BANK", "one", 0));
        assertFalse(monitor.onSmsBroadcast("+15550001234", "two", 0));
    }

    @Test
    public void contactsCountAsWhiteListedWhenAsked() {
        RowsProvider contacts = Robolectric.setupContentProvider(RowsProvider.class, ContactsContract.AUTHORITY);
        contacts.rows.add(new Object[] { 1L, "42", 42 });
        control.setFilteringMode(2);
        control.addContactsToWhiteList(true);
        assertFalse(monitor.onSmsBroadcast("+15550007777", "one", 0));
        contacts.rows.clear();
        assertTrue(monitor.onSmsBroadcast("+15550007777", "two", 0));
    }
}
