package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norsavia.FileStateStorage;
import com.norsavia.shared.iface.ServiceStateStorage;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceStateHolderTest {

    /** A holder over the storage, made as ServiceStateHolder.init makes it (the start's one stays). */
    static ServiceStateHolder newHolder(ServiceStateStorage storage) throws Exception {
        Constructor<ServiceStateHolder> c = ServiceStateHolder.class.getDeclaredConstructor(ServiceStateStorage.class);
        c.setAccessible(true);
        return c.newInstance(storage);
    }

    @Test
    public void settingsSurviveANewHolderOverTheSameStorage() throws Exception {
        File file = new File(Files.createTempDirectory("settings").toFile(), "state");
        ServiceStateHolder first = newHolder(new FileStateStorage(file));
        first.setTextC("abc");
        first.setFlagD(false);
        first.setCountC(5);
        first.setLongB(1234L);
        first.reset();

        ServiceStateHolder second = newHolder(new FileStateStorage(file));
        assertEquals("abc", second.getTextC());
        assertFalse(second.isFlagD());
        assertEquals(5, second.getCountB());
        assertEquals(1234L, second.getLongA());
    }

    @Test
    public void aMissingFileGivesTheDefaults() throws Exception {
        File file = new File(Files.createTempDirectory("settings").toFile(), "none");
        ServiceStateHolder holder = newHolder(new FileStateStorage(file));
        assertTrue(holder.isFlagD());
        assertEquals(-1L, holder.getLongB());
        assertFalse(file.exists());
    }
}
