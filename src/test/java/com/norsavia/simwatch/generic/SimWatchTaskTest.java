package com.norsavia.simwatch.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.norsavia.FileStateStorage;
import com.norsavia.internal2.SimStateStore;
import com.norsavia.internal2.SimWatchFactoryBase;
import com.norsavia.internal2.TelephonyWrapper;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.simwatch.SimWatch;
import com.norsavia.simwatch.SimWatchValidator;
import com.norsavia.simwatch.android.SimWatchFactoryImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SimWatchTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

    @Test
    public void aNewSimIsReportedAndTheAcceptedOneIsKept() throws Exception {
        FileStateStorage storage = new FileStateStorage(new File(Files.createTempDirectory("sim").toFile(), "sim"));
        new SimStateStore(storage).setImsi("250010000000001");
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSubscriberId("250010000000001");
        LinkedBlockingQueue<SimWatchValidator> changes = new LinkedBlockingQueue<SimWatchValidator>();
        SimWatch watch = newFactory(storage).createSimWatch(changes::add);
        String stateAction = ((IntentFilter) ReflectionHelpers.getField(watch, "stateFilter")).getAction(0);
        watch.start();
        try {
            sendAndIdle(stateAction);
            assertEquals(null, changes.poll(300, TimeUnit.MILLISECONDS));

            shadowOf(tm).setSubscriberId("250010000000002");
            sendAndIdle(stateAction);
            SimWatchValidator change = changes.poll(5, TimeUnit.SECONDS);
            change.validateSimChange();
            assertEquals("250010000000002", new SimStateStore(storage).getImsi());
        } finally {
            watch.stop();
        }
    }

    @Test
    public void theFactoryIsRefusedWithoutALicence() {
        try {
            new SimWatchFactoryImpl(new FileStateStorage(new File("unused")), app);
            throw new AssertionError("created without a licence");
        } catch (SdkLicenseViolationException expected) {
            assertTrue(expected instanceof SdkLicenseViolationException);
        }
    }

    private void sendAndIdle(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The public factory built past its licence check: the fields its constructor sets after it. */
    private SimWatchFactoryBase newFactory(FileStateStorage storage) throws Exception {
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        SimWatchFactoryBase factory = (SimWatchFactoryBase) unsafe.allocateInstance(SimWatchFactoryImpl.class);
        ReflectionHelpers.setField(SimWatchFactoryBase.class, factory, "context", app);
        ReflectionHelpers.setField(SimWatchFactoryBase.class, factory, "storage", storage);
        ReflectionHelpers.setField(SimWatchFactoryBase.class, factory, "telephony", new TelephonyWrapper(tm));
        return factory;
    }
}
