package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norsavia.SdkTestSupport;
import com.norsavia.antivirus.SuspiciousThreatType;
import com.norsavia.antivirus.ThreatInfo;
import com.norsavia.antivirus.ThreatType;
import com.norsavia.antivirus.multithread.MultithreadedScanEventListener;
import com.norsavia.antivirus.multithread.MultithreadedScanner;
import com.norsavia.antivirus.multithread.ObjectInfo;
import com.norsavia.antivirus.multithread.ObjectStatus;
import com.norsavia.antivirus.multithread.ScanTarget;
import com.norsavia.stubs.EngineStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The multithreaded scanner that the antivirus makes: MultithreadedScannerAdapter over NativeScanner and the
 * engine stand-in's multithreaded scanner.
 */
@RunWith(RobolectricTestRunner.class)
public class MultithreadedScannerAdapterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void twoThreadsReportTheMarkedFileOnceAndEndTheCleanOneOk() throws Exception {
        File folder = tmp.newFolder("scan");
        File bad = new File(folder, "bad.apk");
        File ok = new File(folder, "ok.apk");
        Files.write(bad.toPath(), EngineStandIn.MARKER);
        Files.write(ok.toPath(), "clean".getBytes());
        SdkTestSupport.startSdk();
        final MultithreadedScanner scanner = AntivirusTestSupport.init(RuntimeEnvironment.getApplication())
                .createMultithreadedScanner(2, 10);
        assertTrue(scanner.setThreadsCount(2, 0));
        assertEquals(2, scanner.getFilesCount(folder.getPath(), new String[0]));

        final List<String> begun = new ArrayList<>();
        final List<String> detected = new ArrayList<>();
        final List<String> ended = new ArrayList<>();
        final Set<Integer> threads = new HashSet<>();
        File skipped = new File(folder, "skipped");
        skipped.mkdir();
        Files.write(new File(skipped, "bad.apk").toPath(), EngineStandIn.MARKER);
        ScanTarget target = new ScanTarget();
        target.setFolder(folder);
        target.setFoldersToExclude(Collections.singletonList(skipped.getPath()));
        scanner.scan(target, 0, new MultithreadedScanEventListener() {
            @Override
            public void onScanObjectBegin(ObjectInfo object) {
                begun.add(object.getFileFullPath());
                threads.add(object.getThreadId());
            }

            @Override
            public void onScanObjectEnd(ObjectInfo object, ObjectStatus status) {
                ended.add(object.getFileFullPath() + " " + status);
            }

            @Override
            public void onMalwareDetected(ObjectInfo object, ThreatInfo threat, ThreatType type) {
                detected.add(object.getFileFullPath() + " " + threat.getVirusName() + " " + type);
            }

            @Override
            public void onSuspiciousDetected(ObjectInfo object, ThreatInfo threat, SuspiciousThreatType type) {
            }
        });
        assertEquals(2, begun.size());
        assertEquals(2, threads.size());
        assertEquals(Collections.singletonList(bad.getPath() + " " + EngineStandIn.VIRUS_NAME + " " + ThreatType.Malware),
                detected);
        assertTrue(ended.contains(ok.getPath() + " " + ObjectStatus.Ok));

        // A stop after the first object's end: no thread begins another object (each has one).
        File later = new File(folder, "later.apk");
        Files.write(later.toPath(), "clean".getBytes());
        begun.clear();
        scanner.scan(target, 0, new MultithreadedScanEventListener() {
            @Override
            public void onScanObjectBegin(ObjectInfo object) {
                begun.add(object.getFileFullPath());
            }

            @Override
            public void onScanObjectEnd(ObjectInfo object, ObjectStatus status) {
                scanner.stopScan();
            }

            @Override
            public void onMalwareDetected(ObjectInfo object, ThreatInfo threat, ThreatType type) {
            }

            @Override
            public void onSuspiciousDetected(ObjectInfo object, ThreatInfo threat, SuspiciousThreatType type) {
            }
        });
        assertFalse(begun.contains(ok.getPath()));
        assertFalse(scanner.isScanInProgress());
    }
}
