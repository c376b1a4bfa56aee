package com.norsavia.antivirus.appmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.norsavia.AppInstallationReceiver;
import com.norsavia.SdkTestSupport;
import com.norsavia.internal2.AppPolicyManager;
import com.norsavia.internal2.AntivirusTestSupport;
import com.norsavia.stubs.EngineStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app-install monitor: a package-added broadcast goes through the SDK's receivers and trust
 * check to the policy's scan thread, which scans the installed package's file.
 */
@RunWith(RobolectricTestRunner.class)
public class AppInstallationMonitorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;

    @Test
    public void anInstalledMarkedAppIsReportedAndOneInstalledWhileOffIsMissed() throws Exception {
        SdkTestSupport.startSdk();
        app = RuntimeEnvironment.getApplication();
        AntivirusTestSupport.init(app);
        // The start registered the package receiver on the first test's application, which this
        // test's Robolectric no longer knows; the monitor registers it again on enable, and the
        // start's registration counts again afterwards.
        java.lang.reflect.Field registered = AppInstallationReceiver.class.getDeclaredField("registered");
        registered.setAccessible(true);
        Object startRegistered = registered.get(null);
        registered.set(null, false);
        try {
            checkTheMonitor();
        } finally {
            registered.set(null, startRegistered);
        }
    }

    private void checkTheMonitor() throws Exception {
        final List<String> detected = Collections.synchronizedList(new ArrayList<>());
        AppInstallationMonitor monitor = new AppInstallationMonitor(app);
        monitor.resetMissedPackagesList();
        monitor.enable((threat, type) -> detected.add(threat.getPackageName()), null);

        new AppInstallationReceiver().onReceive(app, install("com.example.bad"));
        for (int i = 0; i < 50 && detected.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(Collections.singletonList("com.example.bad"), detected);

        monitor.disable();
        new AppInstallationReceiver().onReceive(app, install("com.example.later"));
        for (int i = 0; i < 50 && monitor.getMissedPackagesList().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(Collections.singletonList("com.example.later"), monitor.getMissedPackagesList());
        assertEquals(1, detected.size());
        monitor.resetMissedPackagesList();
        assertTrue(monitor.getMissedPackagesList().isEmpty());

        // Before the policy exists (a new process), a package is kept in its file under the
        // bases, and the next monitor finds it missed.
        java.lang.reflect.Field instance = AppPolicyManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        android.content.pm.ApplicationInfo queued = new android.content.pm.ApplicationInfo();
        queued.packageName = "com.example.queued";
        AppPolicyManager.submitPackage(queued);
        assertEquals(Collections.singletonList("com.example.queued"),
                new AppInstallationMonitor(app).getMissedPackagesList());
        monitor = new AppInstallationMonitor(app);
        monitor.resetMissedPackagesList();
    }

    /**
     * Installs a package whose file holds the marker; the broadcast that it was added is handed
     * to the SDK's receiver as the system does (the SDK's singletons keep the first test's
     * application, so a broadcast on this test's one would reach no receiver).
     */
    private Intent install(String packageName) throws Exception {
        File apk = tmp.newFile(packageName + ".apk");
        Files.write(apk.toPath(), EngineStandIn.MARKER);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        return new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
    }
}
