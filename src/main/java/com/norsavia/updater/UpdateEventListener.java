package com.norsavia.updater;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Told of the events of a bases update.
 */
@PublicAPI
public interface UpdateEventListener {
    /**
     * @param event  the update's event
     * @param result the event's result code
     * @return true to cancel the update, where the event asks it
     */
    boolean onUpdateEvent(int event, int result);
}
