package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsavia.antivirus.MonitorItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/**
 * The real-time monitor's session as StorageScanMonitor opens it: its lists of watched folders
 * (arrays inside a list) and exclusions come back through the remoting layer.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanSessionTest {

    @Test
    public void monitoredFoldersAndExclusionsAreListed() {
        ScanSession session = ScanSession.create(new ScanBackend(), "monitor", (message, answer) -> { },
                () -> "/engine", 1, 2, 3);
        assertTrue(session.isEnabled());

        session.setEntry("/sdcard/Download", 7);
        session.setEntry("/sdcard/DCIM", 3);
        session.removeItem("/sdcard/DCIM");
        session.addRule("/sdcard/Music");
        List<MonitorItem> items = session.getMonitorItems();
        assertEquals(1, items.size());
        assertEquals("/sdcard/Download", items.get(0).getPath());
        assertEquals(7, items.get(0).getFlags());
        assertEquals(Collections.singletonList("/sdcard/Music"), session.getNames());

        session.addItem("/sdcard/Music");
        assertTrue(session.getNames().isEmpty());
    }
}
