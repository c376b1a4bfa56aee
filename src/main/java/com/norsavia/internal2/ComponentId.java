/*
 * Immutable pair of an entry name and its component, which IndexUpdater passes to UpdaterCallback
 * when it reports a downloaded file's result.
 */
package com.norsavia.internal2;

public class ComponentId {
    private final String name;
    private final String component;

    ComponentId(String name, String component) {
        this.name = name;
        this.component = component;
    }

    public String getName() {
        return name;
    }

    public String getComponent() {
        return component;
    }
}
