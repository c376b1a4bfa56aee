package com.norsavia.internal2;

import com.norsavia.SdkInitEvent;

/**
 * Told of the steps of SdkCore's start, on the thread that runs it.
 */
public interface SdkInitListener {
    void onInitEvent(SdkInitEvent event);
}
