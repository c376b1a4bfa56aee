package com.dorrarex.components.updater;

import java.io.IOException;

/**
 * Thrown when the update server cannot be reached or stops answering.
 */
public class UpdaterConnectionException extends IOException {
    public UpdaterConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
