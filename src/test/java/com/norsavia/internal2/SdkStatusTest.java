package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dorrarex.components.healthcare.HealthcareReportManager;
import com.norsavia.JobSchedulerService;
import com.norsavia.SdkService;
import com.norsavia.NorsaVia;
import com.norsavia.SdkTestSupport;
import com.norsavia.sdkstatus.ComponentStatus;
import com.norsavia.sdkstatus.SdkLocalStatus;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SdkStatusTest {
    private Application app;

    @Before
    public void start() throws Exception {
        SdkTestSupport.startSdk();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void componentsReportTheirStatusAndTheObserverIsTold() {
        SdkLocalStatus status = NorsaVia.getLocalSdkStatus();
        List<ComponentStatus> told = new ArrayList<>();
        status.setObserver(s -> told.add(s.getWebfilterStatus()));
        ComponentStatusNotifier notifier = new ComponentStatusNotifier();

        notifier.onProgress(-2);
        assertEquals(ComponentStatus.SocketListeningError, status.getWebfilterStatus());
        notifier.onProgress(-2);
        notifier.onProgress(5);
        notifier.onComplete();
        assertEquals(ComponentStatus.OK, status.getWebfilterStatus());
        assertEquals(2, told.size());
        status.setObserver(null);
    }

    @Test
    public void theHealthcareJobRunsThroughAlarmReceiver() {
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.clearStartedServices();
        Robolectric.buildService(JobSchedulerService.class).create().get().onStartJob(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SdkService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aCrashIsReportedAndHandedOnToThePreviousHandler() throws Exception {
        SdkCore core = SdkCore.getInstance();
        assertSame(core, Thread.getDefaultUncaughtExceptionHandler());
        Thread.UncaughtExceptionHandler previous = core.defaultHandler;
        List<Throwable> handedOn = new ArrayList<>();
        core.defaultHandler = (t, e) -> handedOn.add(e);
        try {
            int reports = HealthcareReportManager.REPORTS.size();
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("crash in a worker");
            });
            thread.start();
            thread.join();
            byte[] report = HealthcareReportManager.REPORTS.get(reports);
            assertNotNull(report);
            assertTrue(new String(report, StandardCharsets.UTF_8).contains("crash in a worker"));
            assertEquals("crash in a worker", handedOn.get(0).getMessage());
        } finally {
            core.defaultHandler = previous;
        }
    }
}
