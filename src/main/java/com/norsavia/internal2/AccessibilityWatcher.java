package com.norsavia.internal2;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;

import com.dorrarex.components.accessibility.AccessibilityHandlerType;

/**
 * Tracks the last foreground package reported by accessibility events. It is active only while
 * subscribed and while the service reports itself connected.
 */
public class AccessibilityWatcher implements AccessibilityEventListener, AccessibilityServiceStateListener {
    private final Context context;

    AccessibilityWatcher(Context c) {
        context = c;
    }

    private volatile boolean listening;
    private volatile boolean serviceReady;

    private volatile TopAppInfo currentPackage;
    private AppFilter packageFilter;

    /**
     * The filter is replaced on every call, but the subscription happens only once. Service state
     * is re-read each time.
     */
    public boolean start(AppFilter packageFilter) {
        this.packageFilter = packageFilter;
        if (!listening) {
            AccessibilityEventDispatcher.getInstance(context).subscribeFirst(AccessibilityHandlerType.Package_Utils, this);
            AccessibilityEventDispatcher.getInstance(context).addStateListener(this);
            listening = true;
        }
        serviceReady = AccessibilityHelper.isAccessibilityServiceEnabled(context, AccessibilityEventDispatcher.getInstance(context).getServicePackageKey());
        return isActive();
    }

    /**
     * Leaves serviceReady and the last package untouched.
     */
    public void stop() {
        if (listening) {
            AccessibilityEventDispatcher.getInstance(context).unsubscribe(AccessibilityHandlerType.Package_Utils);
            AccessibilityEventDispatcher.getInstance(context).removeStateListener(this);
            listening = false;
        }
    }

    public boolean isActive() {
        return listening && serviceReady;
    }

    public TopAppInfo getCurrentPackage() {
        return currentPackage;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        CharSequence packageName = event.getPackageName();

        // Events without a package, or with a rejected package, keep the previous value.
        if (packageName != null && isPackageAccepted(packageName.toString())) {
            currentPackage = new TopAppInfo(packageName.toString());
        }
    }

    private boolean isPackageAccepted(String pkg) {
        // A null filter accepts every package.
        return packageFilter == null || packageFilter.isPackageAccepted(pkg);
    }

    @Override
    public void notifyStateChanged(boolean connected) {
        serviceReady = connected;
    }
}
