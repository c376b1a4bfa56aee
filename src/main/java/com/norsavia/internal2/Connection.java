package com.norsavia.internal2;

/**
 * One remoting connection over a Channel: opens remote services by name and resolves handles.
 */
public interface Connection {

    ChannelHandle callRemote(String protocolName);

    void shutdown();

    void close();

    SessionKey resolveKey(ChannelHandle channelHandle);

    void dispatch(ChannelHandle channelHandle);
}
