package com.norsavia.internal2;

/**
 * Called when the web filter sees a request for its own local page.
 */
public interface ActionCallback {
    void invoke();
}
