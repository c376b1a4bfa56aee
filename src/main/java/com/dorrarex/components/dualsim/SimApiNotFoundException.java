/*
 * Checked exception, with a message and an optional cause, that SimAccessorImpl raises when a
 * reflective SIM read fails.
 */
package com.dorrarex.components.dualsim;

class SimApiNotFoundException extends Exception {
    public SimApiNotFoundException(String message) {
        super(message);
    }

    public SimApiNotFoundException(String message, Exception cause) {
        super(message, cause);
    }
}
