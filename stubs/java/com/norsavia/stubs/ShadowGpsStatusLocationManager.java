package com.norsavia.stubs;

import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

/**
 * Stand-in for the platform's gate on LocationManager's GPS status listeners: the platform refuses
 * them to an app whose target SDK is above 30, where Robolectric refuses them on every SDK above 30
 * whatever the target. The listeners are kept in Robolectric's LocationManager, which does the rest.
 * Registered for every test in robolectric.properties.
 */
@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {

    private Set<GpsStatus.Listener> listeners() {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R) {
            throw new UnsupportedOperationException("GpsStatus APIs not supported, please use GnssStatus APIs instead");
        }
        return ReflectionHelpers.getField(this, "gpsStatusListeners");
    }

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        Set<GpsStatus.Listener> listeners = listeners();
        synchronized (listeners) {
            listeners.add(listener);
        }
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        Set<GpsStatus.Listener> listeners = listeners();
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
