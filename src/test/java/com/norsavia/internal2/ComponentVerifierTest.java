package com.norsavia.internal2;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComponentVerifierTest {

    /**
     * The manifest declares every component the check looks up; StartReceiver's own two start
     * actions are hidden names in the code and stay out of the manifest, so the check reports
     * them missing and answers false.
     */
    @Test
    public void theProjectsManifestLacksOnlyTheHiddenStartActions() {
        assertFalse(ComponentVerifier.verifyManifest(RuntimeEnvironment.getApplication()));
    }
}
