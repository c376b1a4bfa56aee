package com.norsavia.internal2;

/**
 * A web address and when it was checked.
 */
public final class RecentCheck {
    public final String url;
    public final long time;

    public RecentCheck(String url, long time) {
        this.url = url;
        this.time = time;
    }
}
