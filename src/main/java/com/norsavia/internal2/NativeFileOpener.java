package com.norsavia.internal2;

import com.norsavia.securestorage.file.CryptoFile;
import com.norsavia.securestorage.file.CryptoFileException;

/**
 * Opens one path as a native {@link CryptoFile}.
 */
public final class NativeFileOpener {
    private final String path;

    public NativeFileOpener(String path) {
        this.path = path;
    }

    public CryptoFile open(OpenParameters params) throws CryptoFileException {
        return new CryptoFile(path, params.flags, params.secret, params.iv, (SyntheticConstructorMarker) null);
    }
}
