package com.dorrarex.components.io;

import java.io.IOException;

/**
 * Thrown when a file cannot be written because the storage has too little usable space.
 */
public class NotEnoughDiskSpaceException extends IOException {
    public NotEnoughDiskSpaceException() {
    }
}
