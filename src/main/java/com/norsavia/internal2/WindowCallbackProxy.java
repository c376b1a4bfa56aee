package com.norsavia.internal2;

import android.app.Activity;
import android.view.Window;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Forwards every Window.Callback call to the window's previous callback, or to the observed
 * activity when that was the activity itself or none, and first reports one tracked method to the
 * listener. The activity and the listener are held weakly, so the installed proxy does not keep
 * either of them reachable.
 */
final class WindowCallbackProxy implements InvocationHandler {

    private final WeakReference<Activity> activityRef;

    private final WeakReference<com.norsavia.internal2.ActivityVisibilityCallback> listenerRef;

    private final Method trackedMethod;

    private Window.Callback previousCallback;

    private WindowCallbackProxy(Activity activity, ActivityVisibilityCallback listener) throws NoSuchMethodException {
        this.activityRef = new WeakReference<>(activity);
        this.listenerRef = new WeakReference<>(listener);
        // The tracked method is looked up by name with a single boolean parameter. A
        // NoSuchMethodException leaves installWindowCallback before any callback is replaced.
        trackedMethod = Window.Callback.class.getMethod(decodeString(0, 0, -1).intern(), boolean.class);
    }

    private Activity getActivity() {
        return activityRef.get();
    }

    private com.norsavia.internal2.ActivityVisibilityCallback getListener() {
        return listenerRef.get();
    }

    /**
     * Runs for every Window.Callback call made on the proxy.
     */
    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        final Activity observedActivity = getActivity();
        if (observedActivity != null) {
            if (method.equals(trackedMethod)) {
                final com.norsavia.internal2.ActivityVisibilityCallback listener = getListener();
                if (listener != null) {
                    // The tracked method takes exactly one boolean, so args[0] holds a boxed
                    // Boolean.
                    final boolean state = (Boolean) args[0];
                    listener.onVisibilityChanged(observedActivity, state);
                }
            }
            // The listener is notified before the call is handled. The call goes to the previous
            // callback, or to the activity, which implements Window.Callback.
            final Object target = previousCallback != null ? previousCallback : observedActivity;
            return method.invoke(target, args);
        }
        // Once the activity has been collected, calls are dropped and answered with null.
        return null;
    }

    static void installWindowCallback(Activity activity, ActivityVisibilityCallback listener) throws NoSuchMethodException {
        final WindowCallbackProxy interceptor = new WindowCallbackProxy(activity, listener);
        final ClassLoader cl = activity.getClass().getClassLoader();
        // The proxy implements only Window.Callback and is defined in the activity's class loader.
        final Window.Callback newCallback
                = (Window.Callback) Proxy.newProxyInstance(cl, new Class[] { Window.Callback.class }, interceptor);
        final Window.Callback previous = activity.getWindow().getCallback();
        if (previous != activity) interceptor.previousCallback = previous;
        activity.getWindow().setCallback(newCallback);
    }

    /**
     * Leaves the window with no callback rather than putting the activity back.
     */
    static void clearWindowCallback(final Activity activity) {
        activity.getWindow().setCallback(null);
    }

    // Decodes a string from the byte table.
    private static String decodeString(int valueKey, int lengthKey, int offsetKey) {
        final byte[] data = encodedBytes;
        // With lengthKey 0 the result is 20 bytes. Each byte after the first uses one entry, so
        // entries 4 through 22, the last one, are read. new String(bytes, 0) turns each byte into
        // a char from 0 to 255.
        final int length = 3 * lengthKey + 20;
        int value = 111 - 4 * valueKey;
        int index = offsetKey + 4;
        final byte[] chars = new byte[length];

        int pos = 0;
        while (true) {
            index++;
            chars[pos] = (byte) value;
            if (pos == length - 1) {
                return new String(chars, 0);
            }
            value = value - data[index] - 4;
            pos++;
        }
    }

    private static int seed = 47;

    private static final byte[] encodedBytes =
            new byte[] { 118, 57, 64, -102, -3, 19, -22, -9, 6, -15, -12, 45, -45, 8, -22, -2, 44, -41,
                    3, -17, 3, -2, -3 };
}
