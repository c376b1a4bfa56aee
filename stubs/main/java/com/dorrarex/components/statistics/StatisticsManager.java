package com.dorrarex.components.statistics;

/**
 * Stand-in (stubs/) for the maker's statistics manager, which asks the cloud whether it accepts a
 * kind of statistics from this device. The stand-in accepts them once the service locator is up,
 * that is while its handle is not 0.
 */
public final class StatisticsManager {
    private static final StatisticsManager INSTANCE = new StatisticsManager();

    private StatisticsManager() {
    }

    public static StatisticsManager getInstance() {
        return INSTANCE;
    }

    public boolean isStatisticsEnabled(int handle, StatisticsType type) {
        return handle != 0;
    }
}
