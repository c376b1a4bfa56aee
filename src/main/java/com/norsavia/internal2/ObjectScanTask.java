package com.norsavia.internal2;

import com.norsavia.antivirus.impl.AvObjectScanner;

/**
 * Work that feeds an object to the scanner while its scan request runs; a failure is kept for the
 * scanner to read after the request.
 */
public abstract class ObjectScanTask implements Runnable {
    protected final AvObjectScanner scanner;
    protected volatile Throwable error;

    protected ObjectScanTask(AvObjectScanner scanner) {
        this.scanner = scanner;
    }

    public Throwable getError() {
        return error;
    }
}
