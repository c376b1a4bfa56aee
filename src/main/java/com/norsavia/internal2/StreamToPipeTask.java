/*
 * Scan task that copies an input stream into a pipe when run. An IOException is not thrown; it is
 * stored in the inherited error field, so callers must check error after the task finishes.
 */
package com.norsavia.internal2;

import com.norsavia.antivirus.impl.AvObjectScanner;
import com.norsavia.pipes.Pipe;

import java.io.IOException;
import java.io.InputStream;

public class StreamToPipeTask extends ObjectScanTask {
    final Pipe pipe;
    final InputStream stream;
    final AvObjectScanner scanner;
    
    public StreamToPipeTask(AvObjectScanner scanner, Pipe pipe, InputStream stream) {
        super(scanner);
        this.scanner = scanner;
        this.pipe = pipe;
        this.stream = stream;
    }

    @Override
    public void run() {
        try {
            pipe.writeFrom(stream);
        } catch (IOException e) {
            // Only IOException is captured; any other exception still ends run.
            error = e;
        }
    }
}
