package com.norsavia.securestorage.fingerprint;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * A simple interface which may break underlying fingerprint operation.
 */
@PublicAPI
public interface OperationController {

    /**
     * Cancels the underlying fingerprint input operation.
     */
    void cancelOperation();
}
