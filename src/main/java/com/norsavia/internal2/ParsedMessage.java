/*
 * Typed reads of strings, ints, booleans, longs and lists from one received message.
 */
package com.norsavia.internal2;

import java.util.Vector;

public interface ParsedMessage {

    String readString();

    int readInt();

    boolean readBoolean();

    long readLong();

    Vector<?> readList();

}
