package com.dorrarex.components.utils;

import static org.junit.Assert.assertEquals;

import com.norsavia.SdkTestSupport;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidManifestImplTest {

    @Test
    public void onlyTheDataSmsReceiversPortsAreRead() throws Exception {
        SdkTestSupport.loadNatives();
        assertEquals(Arrays.asList(16001),
                AndroidManifestImpl.getPorts(RuntimeEnvironment.getApplication(), System.getProperty("test.sms.apk")));
    }
}
