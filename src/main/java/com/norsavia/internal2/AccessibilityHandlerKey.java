package com.norsavia.internal2;

import com.dorrarex.components.accessibility.AccessibilityHandlerType;

import java.util.List;

/**
 * A value key for handler registrations. Two keys are equal when handler, package list and handler
 * type all match.
 */
final class AccessibilityHandlerKey {
    private AccessibilityEventListener handler;
    private List<String> packageNames;
    private AccessibilityHandlerType handlerType;

    AccessibilityHandlerKey(AccessibilityHandlerType handlerType, AccessibilityEventListener handler, List<String> packageNames) {
        this.handler = handler;
        this.packageNames = packageNames;
        this.handlerType = handlerType;
    }

    public AccessibilityEventListener getHandler() {
        return handler;
    }

    public List<String> getPackageNames() {
        return packageNames;
    }

    public AccessibilityHandlerType getHandlerType() {
        return handlerType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AccessibilityHandlerKey that = (AccessibilityHandlerKey) o;

        // handler and handlerType must be non-null, since both equals and hashCode dereference
        // them. packageNames may be null, and a null list equals only another null list.
        if (!handler.equals(that.handler)) return false;
        if (packageNames != null ? !packageNames.equals(that.packageNames) : that.packageNames != null) return false;
        return handlerType == that.handlerType;

    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal keys always hash alike.
        int result = handler.hashCode();
        result = 31 * result + (packageNames != null ? packageNames.hashCode() : 0);
        result = 31 * result + handlerType.hashCode();
        return result;
    }
}
