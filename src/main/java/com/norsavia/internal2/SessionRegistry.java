/*
 * Maps channel handles to session keys, and every method synchronizes on the instance. Lookup by
 * handle is a hash lookup. Lookup by key scans all entries and returns the first handle whose key
 * is equal, in HashMap iteration order.
 */
package com.norsavia.internal2;

import java.util.HashMap;
import java.util.Map;

public class SessionRegistry {
    private  final HashMap<ChannelHandle, SessionKey> sessionMap = new HashMap<ChannelHandle, SessionKey>();

    public synchronized void put(ChannelHandle token, SessionKey key) {
        sessionMap.put(token, key);
    }

    public synchronized SessionKey get(final ChannelHandle token) {
        return sessionMap.get(token);
    }

    public synchronized ChannelHandle findToken(final SessionKey key) {
        ChannelHandle result = null;
        for (Map.Entry<ChannelHandle, SessionKey> entry : sessionMap.entrySet()) {
            // Stored keys must not be null, or equals is called on null.
            if (entry.getValue().equals(key)) {
                result = entry.getKey();
                break;
            }
        }
        // Null when no entry matches.
        return result;
    }

    public synchronized void removeToken(ChannelHandle token) {
        sessionMap.remove(token);
    }

    public synchronized void removeByKey(SessionKey key) {
        final ChannelHandle channelHandle = findToken(key);
        // When no handle matches, this removes the null key, which changes the map only if null
        // was stored as a handle.
        sessionMap.remove(channelHandle);
    }
}
