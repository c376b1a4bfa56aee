package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.norsavia.SdkTestSupport;
import com.norsavia.antivirus.QuarantineException;
import com.norsavia.antivirus.QuarantineItemInfo;
import com.norsavia.antivirus.VirusDbInfo;
import com.norsavia.antivirus.impl.VerdictDanger;
import com.norsavia.antivirus.impl.VerdictType;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.stubs.EngineStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

/**
 * The antivirus jobs through AntivirusImpl over the engine stand-in, from behind the key licence
 * check.
 */
@RunWith(RobolectricTestRunner.class)
public class AntivirusImplTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AntivirusImpl antivirus;
    private File folder;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.startSdk();
        Application context = RuntimeEnvironment.getApplication();
        antivirus = AntivirusTestSupport.init(context);
        antivirus.context = context;
        folder = tmp.newFolder("downloads");
    }

    private File marked(String name) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), EngineStandIn.MARKER);
        return file;
    }

    @Test
    public void initRunsBehindTheLicenceCheck() throws Exception {
        assertTrue(antivirus.isInitialized());
        try {
            antivirus.initAntivirus(RuntimeEnvironment.getApplication(), "app", "paths");
            fail();
        } catch (SdkLicenseViolationException expected) {
        }
    }

    @Test
    public void quarantineKeepsListsRestoresAndRemoves() throws Exception {
        antivirus.clearQuarantine();
        File bad = marked("bad.apk");
        antivirus.addToQuarantine(bad.getPath(), "Virus.A");
        assertFalse(bad.exists());
        assertEquals(1, antivirus.getQuarantineObjectsCount());
        QuarantineItemInfo item = antivirus.getQuarantineItems(0, 0).get(0);
        assertEquals("bad.apk", item.mFileName);
        assertEquals(folder.getPath(), item.mFilePath);

        antivirus.restoreFromQuarantine(item.mQuarantineName);
        assertTrue(bad.isFile());
        assertEquals(0, antivirus.getQuarantineObjectsCount());

        antivirus.addToQuarantine(bad.getPath(), "Virus.A");
        antivirus.addToQuarantine(marked("worse.apk").getPath(), "Virus.B");
        List<QuarantineItemInfo> items = antivirus.getQuarantineItems(0, 1);
        antivirus.removeFromQuarantine(items.get(0).mQuarantineName);
        assertEquals(1, antivirus.getQuarantineObjectsCount());
        File elsewhere = tmp.newFolder("restored");
        antivirus.restoreFromQuarantine(items.get(1).mQuarantineName, elsewhere.getPath());
        assertTrue(new File(elsewhere, items.get(1).mFileName).isFile());
        antivirus.addToQuarantine(marked("third.apk").getPath(), "Virus.C");
        antivirus.clearQuarantine();
        assertEquals(0, antivirus.getQuarantineObjectsCount());
        try {
            antivirus.restoreFromQuarantine(items.get(1).mQuarantineName);
            fail();
        } catch (QuarantineException expected) {
        }
        try {
            antivirus.getQuarantineItems(0, 0);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test(expected = QuarantineException.class)
    public void quarantiningAMissingFileFails() throws Exception {
        antivirus.addToQuarantine(new File(folder, "missing").getPath(), "Virus.A");
    }

    @Test
    public void removeThreatDeletesAFileAndUninstallsAnApp() throws Exception {
        File bad = marked("bad.apk");
        assertTrue(antivirus.removeThreat(new MalwareVerdict(EngineStandIn.VIRUS_NAME, "bad.apk", bad.getPath(),
                VerdictType.UndefinedH, VerdictDanger.High, 0)));
        assertFalse(bad.exists());

        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.bad";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        antivirus.setUninstallAppProtectionTime(0);
        assertTrue(antivirus.removeThreat(new MalwareVerdictWithSource(EngineStandIn.VIRUS_NAME, "bad.apk",
                "/data/app/bad.apk", app.packageName, true, VerdictType.UndefinedH, VerdictDanger.High, 0)));
        Intent uninstall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(app.packageName, uninstall.getData().getSchemeSpecificPart());
    }

    @Test
    public void cloudCheckIsUnavailable() {
        assertFalse(antivirus.isCloudCheckAvailable());
    }

    @Test
    public void virusDbInfoCountsTheBasesRecordsAndTellsTheirDate() throws Exception {
        VirusDbInfo empty = antivirus.getVirusDbInfo();
        assertEquals(0, empty.mRecords);
        assertEquals(0, empty.mYear);
        File bases = BasesStorage.getInstance().getBasesDirectory();
        File[] records = {new File(bases, "record1"), new File(bases, "record2")};
        try {
            for (File record : records) {
                Files.write(record.toPath(), EngineStandIn.MARKER);
            }
            VirusDbInfo info = antivirus.getVirusDbInfo();
            assertEquals(records.length, info.mRecords);
            Calendar date = Calendar.getInstance();
            date.setTime(ThreatDatabaseInfo.create(bases).getIndexDate());
            assertEquals(date.get(Calendar.YEAR), info.mYear);
            assertEquals(date.get(Calendar.MONTH), info.mMonth);
            assertEquals(date.get(Calendar.DAY_OF_MONTH), info.mDay);
        } finally {
            for (File record : records) {
                record.delete();
            }
        }
    }
}
