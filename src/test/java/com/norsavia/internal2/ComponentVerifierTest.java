package com.norsavia.internal2;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComponentVerifierTest {

    @Test
    public void theProjectsManifestHoldsWhatTheSdkNeeds() {
        assertTrue(ComponentVerifier.verifyManifest(RuntimeEnvironment.getApplication()));
    }
}
