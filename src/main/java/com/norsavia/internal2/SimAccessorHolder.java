package com.norsavia.internal2;

import android.content.Context;

import com.dorrarex.components.dualsim.SimAccessorImpl;

public final class SimAccessorHolder {
    private static volatile SimAccessor sSimAccessor;
    private static boolean sIsAccessorInitialized;

    private SimAccessorHolder() {
    }

    public static void init(Context context) {
        if (sSimAccessor == null) { // Double-check idiom
            synchronized (SimAccessorHolder.class) {
                // Checked again under the class lock so that concurrent first calls create only
                // one accessor.
                if (sSimAccessor == null) {
                    sSimAccessor = new SimAccessorImpl(context);
                    sIsAccessorInitialized = true;
                }
            }
        }
    }

    public static boolean isInitialized() {
        return sIsAccessorInitialized;
    }

    public static SimAccessor getAccessor() {
        return sSimAccessor;
    }
}
