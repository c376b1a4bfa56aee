package com.norsavia;

import android.content.Context;

import com.norsavia.internal2.LicenseManager2;
import com.norsavia.stubs.LibraryInstaller;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.robolectric.RuntimeEnvironment;

/**
 * Test support shared by every test: all Robolectric tests run in one sandbox, so the native
 * stand-in library (stubs/native, built by Maven into target/native) is loaded once for them all.
 */
public final class SdkTestSupport {
    private static boolean nativesLoaded;
    private static File dataDir;
    private static File libraryDir;
    private static FileStateStorage storage;
    private static final List<SdkInitEvent> initEvents = new ArrayList<>();

    private SdkTestSupport() {
    }

    /** Loads the native stand-in into the sandbox's class loader, once. */
    public static synchronized void loadNatives() {
        if (!nativesLoaded) {
            System.load(System.getProperty("stub.native.lib"));
            nativesLoaded = true;
        }
    }

    /**
     * What the native stand-in was last told under key (stubs/native/core.c), or null; the
     * natives must be loaded.
     */
    public static native String stubState(String key);

    /**
     * Starts the SDK once for all tests, just behind the SDK licence-file check: the
     * LicenseManager2 singleton is installed from the test file licence.xml without its signature
     * check (the main code has no such hook), then NorsaVia.init runs on a temporary data dir, with
     * the stand-in library installed under the names that the SDK loads. Returns the data dir.
     */
    public static synchronized File startSdk() throws Exception {
        if (dataDir == null) {
            loadNatives();
            installLicenceFile();
            File root = Files.createTempDirectory("sdk").toFile();
            final File bases = new File(root, "bases");
            final File lib = new File(root, "lib");
            final Context context = RuntimeEnvironment.getApplication();
            storage = new FileStateStorage(new File(root, "state"));
            NorsaVia.addInitListener(initEvents::add);
            LibraryInstaller.start(lib, () -> NorsaVia.init(context, bases, storage, 0, lib.getPath()));
            dataDir = bases;
            libraryDir = lib;
        }
        return dataDir;
    }

    /** The storage, library dir and init events of the start that startSdk made. */
    public static FileStateStorage sdkStorage() {
        return storage;
    }

    public static File sdkLibraryDir() {
        return libraryDir;
    }

    public static List<SdkInitEvent> initEvents() {
        return initEvents;
    }

    private static void installLicenceFile() throws Exception {
        Properties properties = new Properties();
        try (InputStream in = SdkTestSupport.class.getResourceAsStream("licence.xml")) {
            properties.loadFromXML(in);
        }
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        Object manager = unsafe.allocateInstance(LicenseManager2.class);
        Field propertiesField = LicenseManager2.class.getDeclaredField("properties");
        propertiesField.setAccessible(true);
        propertiesField.set(manager, properties);
        setLicenceManager(manager);
    }

    /** Sets the LicenseManager2 singleton (null: none, as on a start without the licence file). */
    public static void setLicenceManager(Object manager) throws Exception {
        Field instance = LicenseManager2.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, manager);
    }

    public static Object licenceManager() throws Exception {
        Field instance = LicenseManager2.class.getDeclaredField("instance");
        instance.setAccessible(true);
        return instance.get(null);
    }
}
