package com.norsavia;

import android.app.Application;

import com.norsavia.stubs.LibraryInstaller;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example host: what an app does to start the SDK, and no more. It runs under Robolectric
 * with `mvn -q test -Dtest=ExampleHost` (it is not one of the tests) and prints what each step
 * gave. Without the maker's signed SDK licence file in the data dir, the start ends with the
 * SDK's own refusal of the licence file.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void startTheSdk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getPackageName());
        File root = Files.createTempDirectory("host").toFile();
        File dataDir = new File(root, "bases");
        File libraryDir = new File(root, "lib");
        System.out.println("data dir: " + dataDir);
        FileStateStorage storage = new FileStateStorage(new File(root, "settings"));
        System.out.println("settings file: " + new File(root, "settings"));
        try {
            LibraryInstaller.start(libraryDir, () -> NorsaVia.init(app, dataDir, storage, 0, libraryDir.getPath()));
            System.out.println("started: " + NorsaVia.isInitialized() + ", bases at " + NorsaVia.getPathToBases());
        } catch (RuntimeException e) {
            String[] installed = libraryDir.list();
            System.out.println("native libraries installed: " + (installed == null ? 0 : installed.length));
            System.out.println("start refused: " + e.getMessage());
        }
    }
}
