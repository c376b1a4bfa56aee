/*
 * Lets callers open the system accessibility settings screen and check whether the service named
 * by the dispatcher's package key is enabled. It also relays each state change that the shared
 * AccessibilityEventDispatcher pushes through notifyStateChanged to whichever listener is
 * currently set.
 */
package com.norsavia.internal2;

import android.content.ActivityNotFoundException;
import android.content.Context;

import com.norsavia.accessibility.Accessibility;
import com.norsavia.accessibility.AccessibilityStateListener;
import com.norsavia.accessibility.OpenAccessibilitySettingsException;

/**
 * Accessibility facade over AccessibilityEventDispatcher; it registers itself at construction and
 * forwards state changes to a single listener.
 */
public class AccessibilityController implements Accessibility, AccessibilityServiceStateListener {

    private Context context;
    private AccessibilityStateListener stateListener;

    public AccessibilityController(Context context) {
        this.context = context;
        AccessibilityEventDispatcher dispatcher = AccessibilityEventDispatcher.getInstance(this.context);
        // Registration happens inside the constructor, so the shared dispatcher holds a reference
        // to this object before construction finishes.
        dispatcher.addStateListener(this);
    }

    @Override
    public void openSettings() throws OpenAccessibilitySettingsException {
        try {
            AccessibilityHelper.openAccessibilitySettings(context);
        } catch (ActivityNotFoundException e) {
            throw new OpenAccessibilitySettingsException();
        }
    }

    @Override
    public boolean isSettingsOn() {
        AccessibilityEventDispatcher dispatcher = AccessibilityEventDispatcher.getInstance(context);
        return AccessibilityHelper.isAccessibilityServiceEnabled(context, dispatcher.getServicePackageKey());
    }

    @Override
    public void setStateListener(AccessibilityStateListener listener) {
        // Only one listener is kept: a later call replaces it, and passing null makes
        // notifyStateChanged drop state changes.
        stateListener = listener;
    }

    @Override
    public void notifyStateChanged(boolean state) {
        if (stateListener != null) {
            stateListener.onAccessibilityStateChanged(state);
        }
    }
}
