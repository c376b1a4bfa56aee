/*
 * Gives each thread its own 8192-byte heap ByteBuffer, created lazily on that thread's first get.
 */
package com.norsavia.internal2;

import java.nio.ByteBuffer;

final class ByteBufferLocal extends ThreadLocal {

    protected ByteBuffer allocateBuffer() {
        return ByteBuffer.allocate(8192);
    }

    @Override
    protected Object initialValue() {
        return allocateBuffer();
    }
}
