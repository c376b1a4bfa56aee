package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsavia.SdkTestSupport;
import com.norsavia.antivirus.ThreatInfo;
import com.norsavia.antivirus.ThreatType;
import com.norsavia.antivirus.foldermonitor.FolderMonitor;
import com.norsavia.antivirus.foldermonitor.FolderMonitorListener;
import com.norsavia.stubs.EngineStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The folder monitor: FolderObserver on the observer thread's real inotify (stubs/native), and
 * FolderScanner's on-access scan of each written file. FolderMonitorBuilder.create is licensed,
 * so the monitor is made as create makes it next, with the builder's defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderMonitorImplTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aMarkedFileWrittenInTheFolderIsReportedUntilTheMonitorStops() throws Exception {
        SdkTestSupport.startSdk();
        AntivirusTestSupport.init(RuntimeEnvironment.getApplication());
        File folder = tmp.newFolder("inbox");
        final List<String> detected = Collections.synchronizedList(new ArrayList<>());
        FolderMonitor monitor = new FolderMonitorImpl(folder.getPath(), new FolderMonitorListener() {
            @Override
            public boolean onVirusDetected(ThreatInfo threat, ThreatType type) {
                detected.add(threat.getFileFullPath());
                return false;
            }

            @Override
            public void onMonitorStop(FolderMonitor folderMonitor) {
            }
        }, null, 0, 2);
        monitor.start();
        Files.write(new File(folder, "ok.apk").toPath(), "clean".getBytes());
        File bad = new File(folder, "bad.apk");
        Files.write(bad.toPath(), EngineStandIn.MARKER);
        for (int i = 0; i < 50 && detected.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(Collections.singletonList(bad.getPath()), detected);

        monitor.stop();
        Files.write(new File(folder, "later.apk").toPath(), EngineStandIn.MARKER);
        Thread.sleep(2000);
        assertEquals(1, detected.size());
    }

    @Test
    public void removingTheFolderStopsTheMonitorAndTellsTheListener() throws Exception {
        SdkTestSupport.startSdk();
        AntivirusTestSupport.init(RuntimeEnvironment.getApplication());
        File folder = tmp.newFolder("gone");
        final CountDownLatch stopped = new CountDownLatch(1);
        FolderMonitor monitor = new FolderMonitorImpl(folder.getPath(), new FolderMonitorListener() {
            @Override
            public boolean onVirusDetected(ThreatInfo threat, ThreatType type) {
                return false;
            }

            @Override
            public void onMonitorStop(FolderMonitor folderMonitor) {
                stopped.countDown();
            }
        }, null, 0, 2);
        monitor.start();
        assertTrue(folder.delete());
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void aHeldCloseStillArrivesWhenAnotherFolderIsNoLongerWatched() throws Exception {
        SdkTestSupport.startSdk();
        File kept = tmp.newFolder("kept");
        final CountDownLatch closed = new CountDownLatch(1);
        FileWatch keptWatch = new FileWatch(kept.getPath(), 8) {
            @Override
            public void onEvent(int event, String path) {
                closed.countDown();
            }
        };
        FileWatch otherWatch = new FileWatch(tmp.newFolder("other").getPath(), 8) {
            @Override
            public void onEvent(int event, String path) {
            }
        };
        keptWatch.startWatching();
        otherWatch.startWatching();
        // An empty file's close is held back for a moment before it is delivered.
        assertTrue(new File(kept, "empty.apk").createNewFile());
        Thread.sleep(300);
        otherWatch.stopWatching();
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        keptWatch.stopWatching();
    }
}
