package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.norsavia.SdkTestSupport;
import com.norsavia.firmware.FirmwareCheckResult;
import com.norsavia.firmware.FirmwareCheckVerdict;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirmwareCheckerTest {

    @Test
    public void theDevicesBuildGetsTheCloudsVerdictAndUpdate() throws Exception {
        File list = new File(SdkTestSupport.startSdk(), "firmware.txt");
        FirmwareCheckResult unlisted = new FirmwareChecker().checkFirmware();
        assertEquals(FirmwareCheckVerdict.Unknown, unlisted.getVerdict());
        assertFalse(unlisted.isUpdateAvalable());

        Files.write(list.toPath(), (Build.MODEL + "\t" + Build.VERSION.INCREMENTAL + "\tBad\t42\n")
                .getBytes(StandardCharsets.UTF_8));
        try {
            FirmwareCheckResult listed = new FirmwareChecker().checkFirmware();
            assertEquals(FirmwareCheckVerdict.Untrusted, listed.getVerdict());
            assertTrue(listed.isUpdateAvalable());
            assertEquals("42", listed.getUpdateVersion());
        } finally {
            Files.delete(list.toPath());
        }
    }
}
