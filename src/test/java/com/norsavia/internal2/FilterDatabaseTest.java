package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norsavia.antivirus.QuarantineItemInfo;
import com.norsavia.stubs.EngineStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The quarantine as AntivirusImpl opens it: FilterDatabase over ScanBackend, the remoting layer
 * and the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterDatabaseTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void quarantineKeepsRestoresAndRemovesFiles() throws Exception {
        File folder = tmp.newFolder("downloads");
        File bad = new File(folder, "bad.apk");
        Files.write(bad.toPath(), EngineStandIn.MARKER);
        String quarantinePath = tmp.newFolder("quarantine").getPath();
        FilterDatabase quarantine = FilterDatabase.open(new ScanBackend(), quarantinePath, () -> tmp.getRoot().getPath());
        assertTrue(quarantine.isEnabled());

        assertEquals(0, quarantine.exportFilter(bad.getPath(), "Virus.A"));
        assertEquals(1, quarantine.getCount());
        QuarantineItemCollector collector = new QuarantineItemCollector();
        quarantine.updateRecord(collector, 0, 1);
        QuarantineItemInfo item = collector.getItems().get(0);
        assertEquals("bad.apk", item.mFileName);
        assertEquals(folder.getPath(), item.mFilePath);
        assertEquals("Virus.A", item.mVirusName);

        assertTrue(bad.delete());
        assertEquals(0, quarantine.importFilter(item.mQuarantineName, folder.getPath()));
        assertTrue(bad.isFile());
        assertEquals(0, quarantine.getCount());

        quarantine.exportFilter(bad.getPath(), "Virus.A");
        quarantine.exportFilter(bad.getPath(), "Virus.B");
        quarantine.optimize();
        assertEquals(0, quarantine.getCount());
        assertFalse(quarantine.removeNumber("unknown") == 0);
        assertFalse(quarantine.exportFilter(new File(folder, "missing").getPath(), "Virus.A") == 0);
        assertEquals(0, quarantine.getCount());
    }
}
