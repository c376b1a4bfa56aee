/*
 * Runs as the platform accessibility service. On creation it registers one receiver through
 * BroadcastSender, and on destruction it unregisters it. Every accessibility event goes straight
 * to the AccessibilityEventDispatcher singleton. Once the system connects the service, the package
 * filter and event-type mask held by that dispatcher are copied onto the service's own
 * AccessibilityServiceInfo. The receiver's action name is rebuilt at runtime from a byte table by
 * a small delta decoder.
 */
package com.dorrarex.components.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

import com.norsavia.internal2.AccessibilityEventDispatcher;
import com.norsavia.internal2.AccessibilityReceiver;
import com.norsavia.internal2.BroadcastSender;
import com.norsavia.internal2.ServiceInfoAccessor;

/**
 * Wrapper around {@link AccessibilityService}.
 * It receives events from the operating system and passes them on.
 */
public class KasperskyAccessibility extends AccessibilityService {

    private static final String tag;
    /**
     * Built with this service instance, and the same object must be handed to both
     * registerReceiver and unregisterReceiver.
     */
    private final BroadcastReceiver eventReceiver = new AccessibilityReceiver(this);
    private static final byte[] encodedData = {118, 22, 95, -35, 51, 17, 19, 31, 17, 7, 10, 24, 20, 14, 28, 22,
            -27, 37, 30, 4, 23, 15, 30, -51, 36, 19, 34, 6, 23, 16, 34, 5, 3, 30, 21, 4, 11, 19, 43, -5, 22, 9, 26, 33,
            -11, 22, 10, 30, 10, 15, 16};
    private static int seed = 35;

    static {
        tag = KasperskyAccessibility.class.getSimpleName();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The action name is decoded again and interned on every creation; onDestroy must undo
        // this registration.
        BroadcastSender.getInstance(this).registerReceiver(eventReceiver, new IntentFilter(decodeString(0, 0, -1).intern()));
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy, so the receiver is detached before the service is
        // torn down.
        BroadcastSender.getInstance(this).unregisterReceiver(eventReceiver);
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        AccessibilityEventDispatcher.getInstance(this).onAccessibilityEvent(event);
    }

    @Override
    public void onInterrupt() {
        // Service interrupted.
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Service info can only be changed once the system has bound the service, which is why
        // this runs here and not in onCreate.
        applyServiceInfo();
    }

    // Copies package names and event types from the controller's service info to the current one.
    @SuppressLint("NewApi")
    private void applyServiceInfo() {
        final AccessibilityServiceInfo serviceInfo = AccessibilityEventDispatcher.getInstance(this).getServiceInfo();
        AccessibilityServiceInfo currentServiceInfo;
        // getServiceInfo on AccessibilityService exists only from Jelly Bean on, so older releases
        // read the info through a helper; the NewApi suppression covers the call in the else
        // branch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            currentServiceInfo = ServiceInfoAccessor.getServiceInfo(this);
        } else {
            currentServiceInfo = getServiceInfo();
        }
        // If either info is missing, nothing is changed and the service keeps its current filter.
        if (currentServiceInfo == null || serviceInfo == null) {
            return;
        }
        currentServiceInfo.packageNames = serviceInfo.packageNames;
        currentServiceInfo.eventTypes = serviceInfo.eventTypes;
        // Only packageNames and eventTypes come from the dispatcher; feedbackType, flags and
        // notificationTimeout keep their current values.
        setServiceInfo(currentServiceInfo);
    }

    /**
     * Static entry point that lets other code re-apply the dispatcher's filter to a running
     * instance.
     */
    public static void applyServiceInfo(KasperskyAccessibility service) {
        service.applyServiceInfo();
    }

    // Decodes a string from encodedData.
    private static String decodeString(int offset, int lengthDelta, int index) {
        byte[] data = encodedData;
        index += 4;
        int length = 2 * lengthDelta;
        length += 48;
        int value = 65 - 2 * offset;
        int pos = 0;
        byte[] out = new byte[length];
        int prev = 0;
        int delta = 0;
        int emit;
        // encodedData is a non-null constant, so emit starts at 1 and the first output byte is the
        // start value derived from offset.
        if (data == null) {
            prev = length;
            delta = index;
            emit = 0;
        } else {
            emit = 1;
        }
        while (true) {
            if (emit != 0) {
                out[pos] = (byte) value;
                pos++;
                index++;
                if (pos == length) {
                    // Stops once the requested length is filled; the high-byte String constructor
                    // maps each byte to one char.
                    return new String(out, 0);
                }
                prev = value;
                // Each later byte is the previous output plus the next table entry minus 17.
                // Reading starts four entries past the index argument and advances once per
                // emitted byte.
                delta = data[index];
                emit = 0;
                continue;
            }
            value = prev + delta - 17;
            emit = 1;
        }
    }
}
