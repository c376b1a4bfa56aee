/*
 * Turns FingerprintManager's asynchronous callbacks into a blocking wait for a single
 * authentication. A caller blocks in waitForResult until a success stores the result, or an error,
 * a help message, a failed match or cancelOperation cancels the signal. Each state change happens
 * under this object's monitor and ends in notifyAll.
 */
package com.norsavia.internal2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import com.dorrarex.components.utils.annotations.NotObfuscated;
import com.norsavia.securestorage.fingerprint.FingerprintOperationError;
import com.norsavia.securestorage.fingerprint.FingerprintOperationException;
import com.norsavia.securestorage.fingerprint.OperationController;

@TargetApi(23)
public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback
        implements OperationController {

    /**
     * A CancellationSignal cannot be reset, so each instance serves one authentication.
     */
    private final CancellationSignal cancelSignal = new CancellationSignal();
    private volatile FingerprintManager.AuthenticationResult authenticationResult;
    private volatile boolean cancelled;

    @SuppressLint("Override")
    @NotObfuscated
    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // After cancelOperation the signal is already cancelled, so a later error leaves cancelled
        // true instead of overwriting it with false.
        if (!cancelSignal.isCanceled()) {
            cancelAndNotify(false);
        }
    }

    @SuppressLint("Override")
    @NotObfuscated
    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        cancelAndNotify(false);
    }

    @SuppressLint("Override")
    @NotObfuscated
    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Success wakes the waiter without cancelling the signal; the non-null result alone ends
        // the wait.
        setAuthenticationResult(result);
    }

    @SuppressLint("Override")
    @NotObfuscated
    @Override
    public void onAuthenticationFailed() {
        cancelAndNotify(false);
    }

    @Override
    public void cancelOperation() {
        cancelAndNotify(true);
    }

    public void waitForResult() throws FingerprintOperationException {
        try {
            synchronized (this) {
                // The loop rechecks after every wake-up, and it does not wait at all if a callback
                // already ran before this call.
                while (!cancelSignal.isCanceled() && authenticationResult == null) {
                    this.wait();
                }
            }
        } catch (InterruptedException e) {
            throw new FingerprintOperationException(e, FingerprintOperationError.Unexpected);
        }
    }

    public CancellationSignal getCancelSignal() {
        return cancelSignal;
    }

    /**
     * The flag is written before the signal is cancelled, under the same lock, so a woken waiter
     * sees the matching value.
     */
    private void cancelAndNotify(boolean cancelled) {
        synchronized (this) {
            this.cancelled = cancelled;
            cancelSignal.cancel();
            notifyAll();
        }
    }

    private void setAuthenticationResult(FingerprintManager.AuthenticationResult result) {
        synchronized (this) {
            this.authenticationResult = result;
            notifyAll();
        }
    }

    public FingerprintManager.AuthenticationResult getAuthenticationResult() {
        return authenticationResult;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
