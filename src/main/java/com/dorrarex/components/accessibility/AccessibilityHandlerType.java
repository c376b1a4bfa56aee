package com.dorrarex.components.accessibility;

import android.view.accessibility.AccessibilityEvent;

/**
 * The kinds of accessibility event handlers, each with the event types that it reads.
 */
public enum AccessibilityHandlerType {
    App_Control(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED),
    Package_Utils(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED),
    Url_Filter(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED | AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
            | AccessibilityEvent.TYPE_VIEW_SCROLLED | AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED);

    private final int events;

    AccessibilityHandlerType(int events) {
        this.events = events;
    }

    public int getEvents() {
        return events;
    }
}
