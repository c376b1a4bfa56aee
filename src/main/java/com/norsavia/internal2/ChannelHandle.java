package com.norsavia.internal2;

/**
 * A handle to a session on either side of a RemotingChannel; release drops it.
 */
public interface ChannelHandle {

    void release();
}
