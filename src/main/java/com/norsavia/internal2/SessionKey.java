/*
 * Mutable key made of a session id and a secure flag. Equality and hash both use the two fields,
 * so equal keys find each other in hash maps. setValues changes the hash, so a key must not be
 * changed while it is stored in a map.
 */
package com.norsavia.internal2;

import com.dorrarex.components.utils.HashUtils;

public final class SessionKey {
    public int sessionId;
    public boolean secure;

    public SessionKey(int sessionId, boolean b) {
        setValues(sessionId, b);
    }

    public void setValues(int sessionId, boolean b) {
        this.sessionId = sessionId;
        this.secure = b;
    }

    @Override
    public boolean equals(Object otherObject) {
        final SessionKey other;

        if (this == otherObject) {
            return true;
        }
        if (otherObject == null) {
            return false;
        }

        final Class otherObjectClass = otherObject.getClass();
        // Classes are compared by name rather than by Class object.
        if (!SessionKey.class.getName().equals(otherObjectClass.getName())) {
            return false;
        }

        other = (SessionKey) otherObject;
        return other.sessionId == sessionId && other.secure == secure;
    }

    @Override
    public int hashCode() {
        // Starts from seed 23 and folds in the flag, then the id.
        int s = HashUtils.combineHash(23, secure ? 1:0);
        s = HashUtils.combineHash(s, sessionId);
        return s;
    }
}
