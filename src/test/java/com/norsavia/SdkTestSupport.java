package com.norsavia;

/**
 * Test support shared by every test: all Robolectric tests run in one sandbox, so the native
 * stand-in library (stubs/native, built by Maven into target/native) is loaded once for them all.
 */
public final class SdkTestSupport {
    private static boolean nativesLoaded;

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
}
