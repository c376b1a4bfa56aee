package com.norsavia.internal2;

import com.norsavia.sdkstatus.ComponentStatus;
import com.norsavia.sdkstatus.SdkLocalStatus;
import com.norsavia.sdkstatus.SdkLocalStatusObserver;

/**
 * Holds the states that the components report of themselves and tells the observer of each
 * change. Until a component reports, it is Off.
 */
public final class LocalStatusStore implements SdkLocalStatus {
    private volatile ComponentStatus webfilterStatus = ComponentStatus.Off;
    private volatile ComponentStatus taskReputationStatus = ComponentStatus.Off;
    private volatile ComponentStatus avEngineStatus = ComponentStatus.Off;
    private volatile SdkLocalStatusObserver observer;

    @Override
    public ComponentStatus getWebfilterStatus() {
        return webfilterStatus;
    }

    @Override
    public ComponentStatus getTaskReputationStatus() {
        return taskReputationStatus;
    }

    @Override
    public ComponentStatus getAvEngineStatus() {
        return avEngineStatus;
    }

    @Override
    public void setObserver(SdkLocalStatusObserver observer) {
        this.observer = observer;
    }

    public void setWebfilterStatus(ComponentStatus status) {
        ComponentStatus old = webfilterStatus;
        webfilterStatus = status;
        notifyIfChanged(old, status);
    }

    public void setTaskReputationStatus(ComponentStatus status) {
        ComponentStatus old = taskReputationStatus;
        taskReputationStatus = status;
        notifyIfChanged(old, status);
    }

    public void setAvEngineStatus(ComponentStatus status) {
        ComponentStatus old = avEngineStatus;
        avEngineStatus = status;
        notifyIfChanged(old, status);
    }

    private void notifyIfChanged(ComponentStatus old, ComponentStatus status) {
        SdkLocalStatusObserver current = observer;
        if (old != status && current != null) {
            current.onStatusChanged(this);
        }
    }
}
