package com.norsavia.antivirus.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import com.norsavia.SdkTestSupport;
import com.norsavia.antivirus.Scanner;
import com.norsavia.antivirus.ScannerConstants;
import com.norsavia.antivirus.ScannerEventListener;
import com.norsavia.antivirus.ThreatInfo;
import com.norsavia.antivirus.ThreatType;
import com.norsavia.internal2.AntivirusTestSupport;
import com.norsavia.stubs.EngineStandIn;
import com.norsavia.stubs.UpdateServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * On-demand scans through the scanner that the antivirus makes (createScanner), the engine
 * stand-in's object scanner and the verdicts that come back through VerdictReader.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerImplTest {
    private static final int CLEAN = ScannerConstants.CLEAN_MODE_DONOTCLEAN;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Scanner scanner;
    private File folder;
    private final Events events = new Events();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.startSdk();
        scanner = AntivirusTestSupport.init(RuntimeEnvironment.getApplication()).createScanner();
        folder = tmp.newFolder("scan");
        write("bad.apk", true);
        write("ok.apk", false);
        write("sub/deep.apk", true);
        write("skip.txt", true);
    }

    @Test
    public void folderScanReportsEachMarkedFileOnceAndSkipsExcludedNames() {
        scanner.scanFolder(folder.getPath(), 0, CLEAN, events, new String[]{"*.txt"}, true);
        assertEquals(paths("bad.apk", "sub/deep.apk"), events.detected);
        assertEquals(paths("bad.apk", "ok.apk", "sub/deep.apk"), events.begun);
        assertEquals(ThreatType.Malware, events.types.get(0));
        assertEquals(EngineStandIn.VIRUS_NAME, events.threats.get(0).getVirusName());
        assertFalse(scanner.isScanInProgress());
        assertTrue(events.cleaned.isEmpty());
        assertTrue(new File(folder, "bad.apk").isFile());
    }

    @Test
    public void aCuringFolderScanRemovesTheMarkedFilesAndReportsThemCleaned() {
        scanner.scanFolder(folder.getPath(), 0, ScannerConstants.CLEAN_MODE_CLEAN, events, new String[]{"*.txt"}, true);
        assertEquals(paths("bad.apk", "sub/deep.apk"), events.cleaned);
        assertFalse(new File(folder, "bad.apk").exists());
        assertFalse(new File(folder, "sub/deep.apk").exists());
        assertTrue(new File(folder, "ok.apk").isFile());
        assertTrue(new File(folder, "skip.txt").isFile());
    }

    @Test
    public void countTakesTheFolderScansFilter() {
        assertEquals(3, scanner.getFilesCount(folder.getPath(), new String[]{"*.txt"}));
        assertEquals(4, scanner.getFilesCount(folder.getPath(), new String[0]));
    }

    @Test
    public void fileScanReportsOnlyAMarkedFile() {
        scanner.scanFile(new File(folder, "ok.apk").getPath(), 0, CLEAN, events, true);
        assertTrue(events.detected.isEmpty());
        scanner.scanFile(new File(folder, "bad.apk").getPath(), 0, CLEAN, events, true);
        assertEquals(paths("bad.apk"), events.detected);
    }

    @Test
    public void streamScanReadsTheStreamThroughItsPipe() {
        byte[] data = ("head " + new String(EngineStandIn.MARKER) + " tail").getBytes();
        scanner.scanMemory(new ByteArrayInputStream(data), 0, events, true);
        scanner.scanMemory(new ByteArrayInputStream("clean".getBytes()), 0, events, true);
        assertEquals(1, events.detected.size());
    }

    @Test
    public void urlScanScansTheBodyAndRefusesAFailedAnswer() throws Exception {
        try (UpdateServer server = new UpdateServer(folder)) {
            scanner.scanUrl(new URL(server.getUrl() + "/bad.apk"), 0, events, true);
            assertEquals(Collections.singletonList(server.getUrl() + "/bad.apk"), events.detected);
            assertThrows(IOException.class, () -> scanner.scanUrl(new URL(server.getUrl() + "/none"), 0, events, true));
        }
    }

    @Test
    public void installedAppScanNamesItsPackage() {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = "com.example.bad";
        app.publicSourceDir = new File(folder, "bad.apk").getPath();
        scanner.scanInstalledApplication(app, CLEAN, events, true);
        assertEquals(1, events.threats.size());
        assertTrue(events.threats.get(0).isApplication());
        assertEquals("com.example.bad", events.threats.get(0).getPackageName());
    }

    @Test
    public void deepScanOfACleanAppSkipsTheAbsentEmulator() {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = "com.example.ok";
        app.publicSourceDir = new File(folder, "ok.apk").getPath();
        scanner.scanInstalledApplication(app, CLEAN, events, null, true, ScannerConstants.SCAN_MODE_DEEP_SCAN_ENABLED);
        assertEquals(Collections.singletonList(app.publicSourceDir), events.begun);
        assertTrue(events.detected.isEmpty());
    }

    @Test
    public void scansRefuseWrongTargetsModesAndControlsWithoutAScan() {
        String file = new File(folder, "ok.apk").getPath();
        assertThrows(IllegalArgumentException.class, () -> scanner.scanFolder(file, 0, CLEAN, events, null, true));
        assertThrows(IllegalArgumentException.class, () -> scanner.scanFile(folder.getPath(), 0, CLEAN, events, true));
        assertThrows(IllegalArgumentException.class, () -> scanner.scanFile(file, 0, 3, events, true));
        assertThrows(IllegalArgumentException.class, () -> scanner.scanFile(file, 0, CLEAN, null, true));
        assertThrows(IllegalStateException.class, () -> scanner.pauseScan());
        assertThrows(IllegalStateException.class, () -> scanner.resumeScan());
        assertTrue(events.begun.isEmpty());
    }

    @Test
    public void aListenerThatCancelsAllEndsTheScan() {
        Events cancelling = new Events() {
            @Override
            public int onScanEvent(int type, int result, ThreatInfo info, ThreatType threatType) {
                super.onScanEvent(type, result, info, threatType);
                return type == ScannerConstants.EVENT_DETECT ? ScannerConstants.EVENT_RESULT_CANCEL_ALL
                        : ScannerConstants.EVENT_RESULT_OK;
            }
        };
        scanner.scanFolder(folder.getPath(), 0, CLEAN, cancelling, null, true);
        assertEquals(paths("bad.apk"), cancelling.begun);
    }

    @Test
    public void aPausedScanWaitsForResumeAndAStoppedOneEnds() throws Exception {
        CountDownLatch paused = new CountDownLatch(1);
        Events pausing = new Events() {
            @Override
            public int onScanEvent(int type, int result, ThreatInfo info, ThreatType threatType) {
                if (type == ScannerConstants.EVENT_BEGIN && paused.getCount() == 1) {
                    scanner.pauseScan();
                    paused.countDown();
                }
                return super.onScanEvent(type, result, info, threatType);
            }
        };
        Thread scan = new Thread(() -> scanner.scanFolder(folder.getPath(), 0, CLEAN, pausing, null, true));
        scan.start();
        paused.await();
        assertTrue(scanner.isPaused());
        Thread.sleep(300);
        assertEquals(1, pausing.begun.size());
        scanner.resumeScan();
        scan.join(10000);
        assertEquals(4, pausing.begun.size());

        Events stopping = new Events() {
            @Override
            public int onScanEvent(int type, int result, ThreatInfo info, ThreatType threatType) {
                if (type == ScannerConstants.EVENT_BEGIN) {
                    scanner.stopScan();
                }
                return super.onScanEvent(type, result, info, threatType);
            }
        };
        scanner.scanFolder(folder.getPath(), 0, CLEAN, stopping, null, true);
        assertEquals(1, stopping.begun.size());
    }

    @Test
    public void stoppingAnAppScanThatWaitsPausedEndsIt() throws Exception {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = "com.example.ok";
        app.publicSourceDir = new File(folder, "ok.apk").getPath();
        Events pausing = new Events() {
            @Override
            public int onScanEvent(int type, int result, ThreatInfo info, ThreatType threatType) {
                if (type == ScannerConstants.EVENT_BEGIN) {
                    scanner.pauseScan();
                }
                return super.onScanEvent(type, result, info, threatType);
            }
        };
        Thread scan = new Thread(() -> scanner.scanInstalledApplication(app, CLEAN, pausing, true));
        scan.start();
        while (scan.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        scanner.stopScan();
        scan.join(5000);
        assertFalse(scan.isAlive());
    }

    private void write(String name, boolean marked) throws IOException {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), marked ? EngineStandIn.MARKER : "clean".getBytes());
    }

    private List<String> paths(String... names) {
        List<String> paths = new ArrayList<>();
        for (String name : names) {
            paths.add(new File(folder, name).getPath());
        }
        return paths;
    }

    /** What a scan told its listener. */
    static class Events implements ScannerEventListener {
        final List<String> begun = Collections.synchronizedList(new ArrayList<>());
        final List<String> detected = Collections.synchronizedList(new ArrayList<>());
        final List<String> cleaned = Collections.synchronizedList(new ArrayList<>());
        final List<ThreatInfo> threats = Collections.synchronizedList(new ArrayList<>());
        final List<ThreatType> types = Collections.synchronizedList(new ArrayList<>());

        @Override
        public int onScanEvent(int type, int result, ThreatInfo info, ThreatType threatType) {
            if (type == ScannerConstants.EVENT_BEGIN) {
                begun.add(info.getFileFullPath());
            } else if (type == ScannerConstants.EVENT_DETECT) {
                detected.add(info.getFileFullPath());
                threats.add(info);
                types.add(threatType);
            } else if (type == ScannerConstants.EVENT_CLEANED && result == ScannerConstants.SCAN_RESULT_DISINFECTED) {
                cleaned.add(info.getFileFullPath());
            }
            return ScannerConstants.EVENT_RESULT_OK;
        }
    }
}
