package com.norsavia.internal2;

import android.location.GpsStatus;

class GpsStatusForwarder implements GpsStatus.Listener {
    final GpsLocationProvider provider;


    GpsStatusForwarder(GpsLocationProvider pub) {
        provider = pub;
    }

    /**
     * Every event is ignored. Registering this listener still gives stopUpdates a listener to
     * remove.
     */
    @Override //GpsStatus.Listener
    public void onGpsStatusChanged(int event) {
        switch (event) {
            default:
                return;
        }
    }
}
