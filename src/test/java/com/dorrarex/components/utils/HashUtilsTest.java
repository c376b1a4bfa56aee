package com.dorrarex.components.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.math.BigInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HashUtilsTest {
    @Test
    public void sha256OfAbc() {
        byte[] digest = HashUtils.digestString("abc", "SHA-256");
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                String.format("%064x", new BigInteger(1, digest)));
    }

    @Test
    public void unknownAlgorithmThrows() {
        assertThrows(RuntimeException.class, () -> HashUtils.digest2(new byte[1], "NO-SUCH-DIGEST"));
    }
}
