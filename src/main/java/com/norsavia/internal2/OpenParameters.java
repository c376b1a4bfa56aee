package com.norsavia.internal2;

/**
 * The native open flags, the secret and the IV of one {@link NativeFileOpener#open} call.
 */
public final class OpenParameters {
    final int flags;
    final String secret;
    final byte[] iv;

    public OpenParameters(int flags, String secret, byte[] iv) {
        this.flags = flags;
        this.secret = secret;
        this.iv = iv;
    }
}
