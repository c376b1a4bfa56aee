package com.norsavia.internal2;

public class ValueArray {
    private final int size;
    public final Object[] values;

    public ValueArray(int size) {
        this.size = size;
        this.values = new Object[this.size];
    }

    public int getSize() {
        return this.size;
    }

    /**
     * Counts 4 bytes for the element count plus each element's tagged size. Every slot must be
     * non-null, because sizeOf dereferences it.
     */
    public int serializedSize() {
        int size = 4;
        for (int i = 0; i < this.size; ++i) {
            size += ValueSerializer.sizeOf(values[i]);
        }
        return size;
    }
}
