package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import com.norsavia.NorsaVia;
import com.norsavia.SdkTestSupport;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.sdkstatus.ComponentStatus;
import com.norsavia.sdkstatus.SdkLocalStatus;
import com.norsavia.stubs.EngineStandIn;
import com.norsavia.taskreputation.TaskReputationManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TaskReputationEngineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test(expected = SdkLicenseViolationException.class)
    public void publicCallNeedsTheKeyLicence() throws Exception {
        SdkTestSupport.startSdk();
        TaskReputationManager.getInstance(app);
    }

    @Test
    public void anOverlayByAnUntrustedAppReachesTheListenerByATrustedAppNot() throws Exception {
        SdkTestSupport.startSdk();
        AntivirusTestSupport.init(app);
        // Begin, as a new process would, without the accessibility singletons of earlier tests.
        ReflectionHelpers.setStaticField(AccessibilityEventDispatcher.class, "instance", null);
        ReflectionHelpers.setStaticField(AppDetector.class, "detector", null);
        ContentResolver resolver = app.getContentResolver();
        Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                AccessibilityEventDispatcher.getInstance(app).getServicePackageKey());
        install("com.bad.overlay", EngineStandIn.MARKER);
        install("com.good.app", new byte[] {1});

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> heard = new ArrayList<>();
        assertTrue(behindTheLicenceCheck().addOverlapActivityListener(activity,
                (overlapped, packageName, verdict) -> heard.add(packageName + " " + verdict)));

        // A collection before the overlay must not drop the guard.
        System.gc();
        overlay(activity, "com.good.app");
        overlay(activity, app.getPackageName());
        assertEquals(Collections.emptyList(), heard);
        overlay(activity, "com.bad.overlay");
        assertEquals(Collections.singletonList("com.bad.overlay Untrusted"), heard);
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getClass().getName(), shown.getComponent().getClassName());
    }

    @Test
    public void theEngineReportsOkWhileItGuardsAndOffWhenStopped() throws Exception {
        SdkTestSupport.startSdk();
        SdkLocalStatus status = NorsaVia.getLocalSdkStatus();
        // Begin, as a new process would, before any engine has reported.
        SdkCore.getInstance().getConfig().setTaskReputationStatus(ComponentStatus.Off);
        List<ComponentStatus> told = new ArrayList<>();
        status.setObserver(s -> told.add(s.getTaskReputationStatus()));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TaskReputationEngine engine = behindTheLicenceCheck();

        assertTrue(engine.addOverlapActivityListener(activity, (overlapped, packageName, verdict) -> { }));
        assertEquals(Collections.singletonList(ComponentStatus.OK), told);
        engine.removeOverlapActivityListener(activity);
        assertEquals(ComponentStatus.Off, status.getTaskReputationStatus());
        status.setObserver(null);
    }

    @Test
    public void usageAccessIsAskedForInTheSettingsAndReadFromAppOps() {
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        assertFalse(TaskReputationManager.canAccessUsageStats(app));
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        assertTrue(TaskReputationManager.canAccessUsageStats(app));

        TaskReputationManager.showUsageActionSettings(app);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    private void setUsageAccess(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.strOpToOp(AppOpsManager.OPSTR_GET_USAGE_STATS), Process.myUid(),
                app.getPackageName(), mode);
    }

    /** The activity's window loses the focus, then the other app's window comes up. */
    private static void overlay(Activity activity, String packageName) {
        activity.getWindow().getCallback().onWindowFocusChanged(false);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        AccessibilityEventDispatcher.getInstance(activity).onAccessibilityEvent(event);
    }

    private void install(String packageName, byte[] apk) throws Exception {
        File file = tmp.newFile(packageName + ".apk");
        Files.write(file.toPath(), apk);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = file.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The engine as its constructor makes it after the licence check. */
    private TaskReputationEngine behindTheLicenceCheck() throws Exception {
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        TaskReputationEngine engine = (TaskReputationEngine) ((sun.misc.Unsafe) unsafeField.get(null))
                .allocateInstance(TaskReputationEngine.class);
        Field context = TaskReputationEngine.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(engine, app);
        return engine;
    }
}
