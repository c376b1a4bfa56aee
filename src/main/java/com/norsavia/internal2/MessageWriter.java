/*
 * Write side of the message format, with typed writes for primitives, strings, lists, channel
 * handles and ValueArray values.
 */
package com.norsavia.internal2;

import java.util.Vector;

public interface MessageWriter {

    void writeBoolean(boolean value);

    void writeInt(int num);

    void writeLong(long value);

    void writeString(String string);

    void writeList(Vector<?> vector);

    void writeSession(ChannelHandle sessionId);

    void writeArray(ValueArray valueArray);

}
