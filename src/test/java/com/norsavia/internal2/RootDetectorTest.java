package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norsavia.SdkTestSupport;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.rootdetector.RootDetector;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * The root checks: the public calls behind the key licence, the device checks just behind it, and
 * the detector that the updater brings into the bases.
 */
@RunWith(RobolectricTestRunner.class)
public class RootDetectorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void publicCallsNeedTheKeyLicence() throws Exception {
        SdkTestSupport.startSdk();
        RootDetector detector = RootDetector.getInstance();
        try {
            detector.checkRoot();
            fail();
        } catch (SdkLicenseViolationException expected) {
        }
        try {
            detector.isRoot();
            fail();
        } catch (SdkLicenseViolationException expected) {
        }
    }

    @Test
    public void testKeysOrAnSuFileMeanRootAReleaseBuildWithoutSuDoesNot() throws Exception {
        ShadowBuild.setTags("release-keys");
        assertFalse(FullScanner.isRooted());
        ShadowBuild.setTags("dev-keys,test-keys");
        assertTrue(FullScanner.isRooted());

        ShadowBuild.setTags("release-keys");
        String usual = FullScanner.SU_DIRS[0];
        FullScanner.SU_DIRS[0] = tmp.getRoot().getPath() + "/";
        try {
            assertTrue(tmp.newFile("su").exists());
            assertTrue(FullScanner.isRooted());
        } finally {
            FullScanner.SU_DIRS[0] = usual;
        }
    }

    @Test
    public void noDetectorLoadsFromTheBasesAndTheUpdatersReloadSucceeds() throws Exception {
        File bases = SdkTestSupport.startSdk();
        RootDetector detector = RootDetector.getInstance();
        RootDetectorLoader loader = RootDetectorCheck.getDetectorResult(detector);
        // What detectRoot throws just behind its licence check: the load error, since no dex class
        // loads here.
        assertFalse((Boolean) field(loader, "loaded"));
        assertTrue(field(loader, "loadError") instanceof ClassNotFoundException);
        assertEquals(0, loader.reload(bases.getPath()));

        ServiceStateHolder settings = ServiceStateHolder.getInstance();
        int before = settings.getFlags();
        settings.setCountB(7);
        try {
            // The updater's step reloads and records the detector's version: 0 with no detector.
            assertEquals(0, new RootDetectorCheck(tmp.getRoot(), bases, detector).checkStatus());
            assertEquals(0, settings.getFlags());
        } finally {
            settings.setCountB(before);
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
