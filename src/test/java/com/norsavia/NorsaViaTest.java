package com.norsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.evvania.ksn.locator.ServiceLocator;
import com.norsavia.internal2.SdkCore;
import com.norsavia.internal2.ServiceStateHolder;
import com.norsavia.license.SdkLicenseViolationException;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class NorsaViaTest {
    private File dataDir;
    private Application app;

    @Before
    public void start() throws Exception {
        dataDir = SdkTestSupport.startSdk();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void startInitializesTheSdkOnItsDataDir() {
        assertTrue(NorsaVia.isInitialized());
        assertNotEquals(0, ServiceLocator.getInstance().getHandle());
        assertTrue(SdkTestSupport.initEvents().contains(SdkInitEvent.NativeInited));
        assertEquals(dataDir, NorsaVia.getPathToBases());
        assertTrue(dataDir.isDirectory());
    }

    @Test
    public void startWithoutTheLicenceFileIsRefusedByTheCode() throws Exception {
        Object licence = SdkTestSupport.licenceManager();
        SdkTestSupport.setLicenceManager(null);
        try {
            RuntimeException e = assertThrows(RuntimeException.class, () -> NorsaVia.init(app, dataDir,
                    SdkTestSupport.sdkStorage(), 0, SdkTestSupport.sdkLibraryDir().getPath()));
            assertTrue(e.getMessage(), e.getMessage().contains(dataDir.getPath()));
        } finally {
            SdkTestSupport.setLicenceManager(licence);
        }
    }

    @Test
    public void withoutAValidKeyLicenceTheConfigIsNotAppliedAndLicensedCallsThrow() throws Exception {
        assertFalse(NorsaVia.getLicense().isValid());
        Field applied = SdkCore.class.getDeclaredField("configApplied");
        applied.setAccessible(true);
        assertFalse(applied.getBoolean(SdkCore.getInstance()));
        assertThrows(SdkLicenseViolationException.class, () -> NorsaVia.getAntivirus()
                .initAntivirus(app, "app", dataDir.getPath(), new File(dataDir, "q").getPath()));
    }

    @Test
    public void protectionOffStopsTheServiceAndCancelsAlarmsAndOnStartsThem() throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        NorsaVia.setProtectionEnabled(true);
        AlarmReceiver.scheduleBroadcast(app, System.currentTimeMillis() + 60000L, AlarmReceiver.getLicenseCheckIntent(app));
        assertTrue(AlarmReceiver.isAlarmSet(app, AlarmReceiver.getLicenseCheckIntent(app)));

        NorsaVia.setProtectionEnabled(false);
        assertFalse(NorsaVia.isProtectionEnabled());
        assertFalse(storedProtectionFlag());
        assertEquals(SdkService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertFalse(AlarmReceiver.isAlarmSet(app, AlarmReceiver.getLicenseCheckIntent(app)));
        assertTrue(jobs.getAllPendingJobs().isEmpty());

        shadowApp.clearStartedServices();
        NorsaVia.setProtectionEnabled(true);
        assertTrue(storedProtectionFlag());
        assertEquals(SdkService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bootStartsTheServiceOnlyWithProtectionOn() {
        ShadowApplication shadowApp = shadowOf(app);
        NorsaVia.setProtectionEnabled(false);
        shadowApp.clearStartedServices();
        new StartReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(null, shadowApp.getNextStartedService());

        NorsaVia.setProtectionEnabled(true);
        shadowApp.clearStartedServices();
        new StartReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(SdkService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
    }

    // The protection flag as the storage holds it, read by a holder of its own.
    private static boolean storedProtectionFlag() throws Exception {
        java.lang.reflect.Constructor<ServiceStateHolder> c = ServiceStateHolder.class
                .getDeclaredConstructor(com.norsavia.shared.iface.ServiceStateStorage.class);
        c.setAccessible(true);
        return c.newInstance(SdkTestSupport.sdkStorage()).isFlagD();
    }
}
