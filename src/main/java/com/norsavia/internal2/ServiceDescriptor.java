package com.norsavia.internal2;

/**
 * Handle of a service served locally on request of the peer; the peer releases it.
 */
final class ServiceDescriptor implements ChannelHandle {

    @Override
    public void release() {
    }
}
