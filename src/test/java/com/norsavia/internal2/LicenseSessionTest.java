package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.norsavia.FileStateStorage;
import com.norsavia.license.SdkLicenseViolationException;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseSessionTest {

    @Test
    public void withoutStoredTicketsTheRecordIsInvalidAndHasNoExpiry() throws Exception {
        File file = new File(Files.createTempDirectory("licence").toFile(), "state");
        ServiceStateHolder settings = ServiceStateHolderTest.newHolder(new FileStateStorage(file));
        settings.setFlagA(true);

        // What LicenseFactory builds when SessionStore holds no ticket pair.
        LicenseRecord record = new LicenseSession(settings, (ConfigLoader) null);

        assertFalse(record.isValid());
        assertFalse(record.getScanControl().isEnabled());
        assertEquals("", record.getLicenseNumber());
        assertEquals(0L, record.getExpireMillis());
        // The activation flag is cleared and stored.
        assertFalse(ServiceStateHolderTest.newHolder(new FileStateStorage(file)).isFlagA());
    }

    @Test
    public void theGateRefusesWhileThereIsNoValidLicence() {
        assertThrows(SdkLicenseViolationException.class, LicenseChecker::check);
    }
}
