package com.norsavia.internal2;

/**
 * A handle to a remote object named by requestId. release() sends command 1 with this handle under
 * key (0, false), which the peer's processRequest treats as a release.
 */
public class RemoteInvocation implements ChannelHandle {
    private final RemotingChannel channel;
    private final SessionKey requestId;

    public RemoteInvocation(RemotingChannel channel, SessionKey requestId) {
        this.channel = channel;
        this.requestId = requestId;
    }

    @Override
    public void release() {
        OutgoingRequest request = channel.newRequest(new SessionKey(0, false));
        request.writeInt(1);
        request.writeSession(this);
        request.connect();
    }

    public SessionKey getRequestId() {
        return requestId;
    }

    /**
     * Each call opens a new request addressed to requestId.
     */
    public MessageChannel fetchResponse() {
        return channel.newRequest(requestId);
    }
}
