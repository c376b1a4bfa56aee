package com.norsavia.internal2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

/**
 * The request payload: RSA-encrypted with a key of the device's key file, plain without one.
 */
@RunWith(RobolectricTestRunner.class)
public class RsaPayloadEncoderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keyFileEncryptsThePayloadAndABadFileFallsBackToPlain() throws Exception {
        DeviceInfo device = new IndexUpdaterTest.TestDevice(tmp.getRoot());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        Files.write(device.getCacheDir().toPath(), ("7 " + Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()))
                .getBytes(StandardCharsets.UTF_8));

        EncryptionResult result = RsaPayloadEncoder.encryptPayload(device);
        assertTrue(result.hasPrimary());
        Files.write(device.getCacheDir().toPath(), "7 not-base64!".getBytes(StandardCharsets.UTF_8));
        assertFalse(RsaPayloadEncoder.encryptPayload(device).hasPrimary());
    }
}
