package com.norsavia.internal2;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StorageInitializerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void makesTheDataDirAndRefusesOneThatCannotBeADirectory() throws Exception {
        File dir = new File(tmp.getRoot(), "a/b/bases");
        new StorageInitializer().init(null, 0, dir.getPath());
        assertTrue(dir.isDirectory());

        File file = tmp.newFile("plain");
        assertThrows(IOException.class, () -> new StorageInitializer().init(null, 0, file.getPath()));
    }
}
