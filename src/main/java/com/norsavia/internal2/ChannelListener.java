package com.norsavia.internal2;

/**
 * Told when a channel's transport fails.
 */
public interface ChannelListener {

    void onChannelError(Channel channel);
}
