package com.norsavia.internal2;

/**
 * A handler of the events that {@link CommEventMonitor} gathers. Handlers run in descending
 * priority, and the first one that returns true stops the chain.
 */
interface CallFilter {
    /**
     * @return true when the event is settled and later handlers must not see it
     */
    boolean handle(MonitorEvent event);

    int getPriority();
}
