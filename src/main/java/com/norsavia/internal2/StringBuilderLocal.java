/*
 * Gives each thread a reusable 128-char StringBuilder that is emptied on every get, so callers
 * never see text from an earlier use on the same thread.
 */
package com.norsavia.internal2;

final class StringBuilderLocal extends ThreadLocal {
    protected StringBuilder allocateBuilder() {
        return new StringBuilder(128);
    }

    @Override
    protected Object initialValue() {
        return allocateBuilder();
    }

    public StringBuilder getBuilder() {
        final StringBuilder builder = (StringBuilder) super.get();
        builder.setLength(0);
        return builder;
    }

    /**
     * Overriding get rather than only adding getBuilder means callers that hold this as a plain
     * ThreadLocal also get the reset builder.
     */
    @Override
    public Object get() {
        return getBuilder();
    }
}
