package com.norsavia.internal2;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norsavia.shared.SdkUtils;
import com.norsavia.stubs.LibraryInstaller;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeLoaderHolderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void libraryDirLoadsThroughNativeLibraryLoader() throws Exception {
        File dir = tmp.newFolder("lib");
        NativeLoaderHolder.initLoader(dir.getPath());
        assertTrue(NativeLoaderHolder.getLoader() instanceof NativeLibraryLoader);

        LibraryInstaller.start(dir, () -> NativeLoaderHolder.getLoader().loadLibrary("anyname"));
        assertTrue(new File(dir, System.mapLibraryName("anyname")).exists());
        assertTrue(SdkUtils.getDebugTimeline() > 0);
    }

    @Test
    public void noLibraryDirUsesSystemLoader() {
        NativeLoaderHolder.initLoader("");
        assertTrue(NativeLoaderHolder.getLoader() instanceof DefaultLibraryLoader);
        assertNull(NativeLoaderHolder.getLoader().getLibraryPath());
    }
}
