package com.dorrarex.components.dualsim;

/**
 * A SIM slot could not be read.
 */
public class SimAccessorException extends Exception {
    private static final long serialVersionUID = 1L;

    public SimAccessorException(String message, Throwable cause) {
        super(message, cause);
    }
}
