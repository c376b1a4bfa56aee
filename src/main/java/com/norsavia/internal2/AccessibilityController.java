package com.norsavia.internal2;

import android.content.ActivityNotFoundException;
import android.content.Context;

import com.norsavia.accessibility.Accessibility;
import com.norsavia.accessibility.AccessibilityStateListener;
import com.norsavia.accessibility.OpenAccessibilitySettingsException;

/**
 * Accessibility facade over AccessibilityController2; it registers itself at construction and
 * forwards state changes to a single listener.
 */
public class AccessibilityController implements Accessibility, AccessibilityEventListener2 {

    private Context context;
    private AccessibilityStateListener stateListener;

    public AccessibilityController(Context context) {
        this.context = context;
        AccessibilityController2 controller2 = AccessibilityController2.getInstance(this.context);
        // Registration happens in the constructor, so changes can arrive before setStateListener;
        // they are dropped until a listener is set.
        controller2.addStateListener(this);
    }

    @Override
    public void openSettings() throws OpenAccessibilitySettingsException {
        try {
            AccessibilityHelper.openAccessibilitySettings(context);
        } catch (ActivityNotFoundException e) {
            // A missing settings activity is reported as the API's checked exception.
            throw new OpenAccessibilitySettingsException();
        }
    }

    @Override
    public boolean isSettingsOn() {
        AccessibilityController2 controller2 = AccessibilityController2.getInstance(context);
        return AccessibilityHelper.isAccessibilityServiceEnabled(context, controller2.getServicePackageKey());
    }

    @Override
    public void setStateListener(AccessibilityStateListener listener) {
        // Only one listener is kept; passing null stops notifications.
        stateListener = listener;
    }

    @Override
    public void notifyStateChanged(boolean state) {
        if (stateListener != null) {
            stateListener.onAccessibilityStateChanged(state);
        }
    }
}
