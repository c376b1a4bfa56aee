package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.norsavia.SdkTestSupport;
import com.norsavia.antivirus.MonitorItem;
import com.norsavia.stubs.EngineStandIn;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The real-time monitor as the antivirus runs it: StorageScanMonitor over ScanSession and the
 * engine stand-in's monitor. Switching it on is licensed, so tries begin just behind that check,
 * with what setMonitorState does next.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageScanMonitorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private AntivirusImpl antivirus;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.startSdk();
        app = RuntimeEnvironment.getApplication();
        antivirus = AntivirusTestSupport.init(app);
    }

    @After
    public void tearDown() throws Exception {
        antivirus.setMonitorState(false);
        antivirus.setMonitorListener(null);
    }

    /** setMonitorStateSync(true) from the statement after its licence check. */
    private void switchOn() {
        StorageScanMonitor monitor = antivirus.monitor;
        monitor.setScanPriority(antivirus.getMonitorCleanMode());
        monitor.setScanMode(antivirus.getMonitorScanMode());
        monitor.start3();
        monitor.waitUntilRunning();
    }

    @Test
    public void monitorRunsWithItsModesAndStops() throws Exception {
        switchOn();
        assertTrue(antivirus.monitor.running);
        assertEquals(0, antivirus.setMonitorScanMode(0x09));
        assertEquals(0x09, antivirus.getMonitorScanMode());
        assertEquals(2, antivirus.setMonitorCleanMode(1));
        assertEquals(1, antivirus.getMonitorCleanMode());
        assertThrows(IllegalArgumentException.class, () -> antivirus.setMonitorScanMode(0x08));
        assertThrows(IllegalArgumentException.class, () -> antivirus.setMonitorCleanMode(3));
        assertEquals(0x09, antivirus.setMonitorScanMode(0));
        assertEquals(1, antivirus.setMonitorCleanMode(2));

        antivirus.setMonitorState(false);
        assertFalse(antivirus.isMonitorActive());
        assertFalse(antivirus.monitor.running);
    }

    @Test
    public void monitoredFoldersAndExclusionsAreAddedListedAndRemoved() throws Exception {
        String folder = tmp.newFolder("watched").getPath();
        String excluded = tmp.newFolder("excluded").getPath();
        antivirus.addDirectoryToMonitor(folder, 7);
        assertTrue(items().contains(folder + " 7"));
        antivirus.removeDirectoryFromMonitor(folder);
        assertFalse(items().contains(folder + " 7"));

        antivirus.addExclusionToMonitor(excluded);
        assertTrue(antivirus.getMonitorExclusions().contains(excluded));
        antivirus.removeExclusionFromMonitor(excluded);
        assertFalse(antivirus.getMonitorExclusions().contains(excluded));
    }

    @Test
    public void aMarkedFileWrittenInAWatchedFolderIsReported() throws Exception {
        File folder = tmp.newFolder("downloads");
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        antivirus.setMonitorListener((threat, type) -> events.add(threat.getFileFullPath() + " " + type));
        antivirus.addDirectoryToMonitor(folder.getPath(), 2440);
        switchOn();
        Files.write(new File(folder, "ok.apk").toPath(), "clean".getBytes());
        File bad = new File(folder, "bad.apk");
        Files.write(bad.toPath(), EngineStandIn.MARKER);
        for (int i = 0; i < 50 && events.isEmpty(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
        assertEquals(Collections.singletonList(bad.getPath() + " Malware"), events);
        antivirus.removeDirectoryFromMonitor(folder.getPath());
    }

    @Test
    public void mediaGoneStopsTheMonitorAndTheRescanAfterItsReturnTurnsItBackOn() throws Exception {
        switchOn();
        // The mount receiver's actions and data are hidden names, so the media changes come in
        // as it hands them on.
        Uri storage = Uri.fromFile(Environment.getExternalStorageDirectory());
        antivirus.monitor.mediaChanged(false, new Intent(Intent.ACTION_MEDIA_UNMOUNTED, storage));
        assertFalse(antivirus.monitor.running);
        assertFalse(antivirus.monitor.enabled.get());

        antivirus.monitor.mediaChanged(true, new Intent(Intent.ACTION_MEDIA_MOUNTED, storage));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        for (int i = 0; i < 50 && !antivirus.monitor.running; i++) {
            Thread.sleep(100);
        }
        assertTrue(antivirus.monitor.running);
        assertTrue(antivirus.monitor.enabled.get());
    }

    private List<String> items() {
        List<String> items = new ArrayList<>();
        for (MonitorItem item : antivirus.getMonitoredDirectories()) {
            items.add(item.getPath() + " " + item.getFlags());
        }
        return items;
    }
}
