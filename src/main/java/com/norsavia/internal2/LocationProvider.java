package com.norsavia.internal2;

import android.location.LocationListener;

public interface LocationProvider {
    /**
     * Returns whether a request was started. stopUpdates ends it.
     */
    boolean startUpdates(int providers, LocationListener receiver, int minInterval, int minDistance, LocationCallback cb);
    void stopUpdates();
}
