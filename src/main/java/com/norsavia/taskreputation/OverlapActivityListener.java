package com.norsavia.taskreputation;

import android.app.Activity;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Told when an activity is overlapped by an application that is not trusted.
 *
 * @see TaskReputationManager#addOverlapActivityListener(Activity, OverlapActivityListener)
 */
@PublicAPI
public interface OverlapActivityListener {
    /**
     * @param activity    The overlapped activity.
     * @param packageName The package of the application in front of it.
     * @param verdict     The reputation of that package.
     */
    void onActivityOverlapped(Activity activity, String packageName, Verdict verdict);
}
