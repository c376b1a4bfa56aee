/*
 * Channel handle tied to one session key. release unroutes the key and releases this handle
 * through the manager, then clears both references. Later calls, including the one from finalize,
 * therefore do nothing.
 */
package com.norsavia.internal2;

public class RegisteredSession implements ChannelHandle {
    private static final String TAG = RegisteredSession.class.getSimpleName();
    private SessionKey sessionKey;
    private SessionManager manager;

    public RegisteredSession(SessionManager manager, SessionKey sessionKey) {
        this.sessionKey = sessionKey;
        this.manager = manager;
    }

    @Override
    public void release() {
        if (sessionKey != null) {
            manager.unrouteChannel(sessionKey);
            manager.releaseChannel(this);
            sessionKey = null;
            manager = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }
}
