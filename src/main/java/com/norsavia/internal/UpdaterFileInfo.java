/*
 * Immutable pair of a file name and the name of its component, both set once in the constructor.
 */
package com.norsavia.internal;

import com.dorrarex.components.utils.annotations.NotObfuscated;

@NotObfuscated
public final class UpdaterFileInfo {
    private final String name;

    private final String componentName;

    /**
     * Neither argument is checked, so either getter may return null.
     */
    public UpdaterFileInfo(String name, String componentName) {
        this.name = name;
        this.componentName = componentName;
    }

    public String getName() {
        return name;
    }

    public String getComponentName() {
        return componentName;
    }
}
