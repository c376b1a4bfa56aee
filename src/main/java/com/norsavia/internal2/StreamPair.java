/*
 * Holds one input and one output stream as a unit, rejecting null for either with
 * NullPointerException.
 */
package com.norsavia.internal2;

import java.io.InputStream;
import java.io.OutputStream;

public class StreamPair {	
    private final InputStream input;
    private final OutputStream output;

    public StreamPair(InputStream input, OutputStream output) {
        if ((input == null) || (output == null))
            throw new NullPointerException();
        this.input = input;
        this.output = output;
    }

    public InputStream getInput() {
        return input;
    }

    public OutputStream getOutput() {
        return output;
    }
}
