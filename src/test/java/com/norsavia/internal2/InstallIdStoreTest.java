package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallIdStoreTest {
    // The id is cached for the process; with the cache cleared a read starts from the file, as in
    // a new process. Returns the id that was cached.
    private static Object setCachedId(Object id) throws Exception {
        Field cached = InstallIdStore.class.getDeclaredField("installId");
        cached.setAccessible(true);
        Object old = cached.get(null);
        cached.set(null, id);
        return old;
    }

    @Test
    public void installIdIsStableAndKeptInItsFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Object processId = setCachedId(null);
        String id = InstallIdStore.getInstallId(context);
        assertEquals(36, id.length());
        assertEquals(id, InstallIdStore.getInstallId(context));

        setCachedId(null);
        assertEquals(id, InstallIdStore.getInstallId(context));
        boolean kept = false;
        for (File file : context.getFilesDir().listFiles()) {
            kept |= file.isFile() && id.equals(new String(Files.readAllBytes(file.toPath())));
        }
        assertTrue(kept);
        setCachedId(processId);
    }
}
