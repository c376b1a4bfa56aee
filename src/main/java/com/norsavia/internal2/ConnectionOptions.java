package com.norsavia.internal2;

/**
 * A locally served object that the peer calls: invoke reads the call's arguments and writes the
 * answer.
 */
public interface ConnectionOptions {

    void invoke(ParsedMessage message, MessageWriter answer);
}
