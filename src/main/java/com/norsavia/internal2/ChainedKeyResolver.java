/*
 * Layers this registry over a fallback. Lookups by handle try the local entries first and only
 * then the fallback. Reverse lookups by key go to the fallback for secure keys and to the local
 * entries otherwise.
 */
package com.norsavia.internal2;

public class ChainedKeyResolver extends SessionRegistry{
    private final SessionRegistry fallback;

    public ChainedKeyResolver(SessionRegistry fallback){
        this.fallback = fallback;
    }

    @Override
    public SessionKey get(ChannelHandle session) {
        SessionKey key = super.get(session);

        if (key == null){
            key = fallback.get(session);
        }

        return key;
    }

    @Override
    public ChannelHandle findToken(SessionKey key) {
        if (key.secure){
            return fallback.findToken(key);
        } else {
            return super.findToken(key);
        }
    }
}
