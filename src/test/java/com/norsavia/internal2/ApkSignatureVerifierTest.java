package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.norsavia.NorsaVia;
import com.norsavia.shared.iface.KavError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkSignatureVerifierTest {

    @Test
    public void theUnsignedTestPackageFailsTheIntegrityCheck() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(KavError.KAV_PROTECTION_INTEGRITY_CHECK_FAILED, NorsaVia.checkAppSignature(context, null));
    }
}
