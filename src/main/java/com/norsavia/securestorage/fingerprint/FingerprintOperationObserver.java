package com.norsavia.securestorage.fingerprint;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Simple interface used to track event related to fingerprint operations such as started
 * fingerprint input or ended one.
 */
@PublicAPI
public interface FingerprintOperationObserver {

    /**
     * This callback is invoked in the moment when fingerprint input has started.
     * @param fingerprintOperationController is the special object allowing to break fingerprint
     *                                      input manually.
     */
    void onFingerprintInputStart(OperationController fingerprintOperationController);

    /**
     * This callback is invoked when fingerprint input has ended.
     */
    void onFingerprintInputStop();
}
