/*
 * Watches which app comes to the foreground and decides whether to block it. Events come from
 * matching logcat lines below API 11, from accessibility events, and from a monitor thread up to
 * API 22. All of them end in handleEvent, which resolves the top package, asks the listener, falls
 * back to the lists by the stored mode and starts the blocking intent on Block. The lists and the
 * mode live in AppControlStorage, and the list wrappers, setMode and handleEvent share lock.
 */
package com.norsavia.appcontrol.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Build.VERSION;
import android.view.accessibility.AccessibilityEvent;

import com.dorrarex.components.accessibility.AccessibilityHandlerType;
import com.norsavia.appcategorizer.AppCategorizer;
import com.norsavia.appcontrol.AppControl;
import com.norsavia.appcontrol.AppControlAction;
import com.norsavia.appcontrol.AppControlItem;
import com.norsavia.appcontrol.AppControlList;
import com.norsavia.appcontrol.AppControlListener;
import com.norsavia.appcontrol.AppControlMode;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.internal2.AccessibilityEventDispatcher;
import com.norsavia.internal2.AccessibilityEventListener;
import com.norsavia.internal2.AppCategorizeTask;
import com.norsavia.internal2.AppControlListImpl;
import com.norsavia.internal2.AppDetector;
import com.norsavia.internal2.LicenseChecker;
import com.norsavia.internal2.LogcatListener;
import com.norsavia.internal2.LogcatMonitor;
import com.norsavia.internal2.MonitorRunnable;
import com.norsavia.internal2.TopAppInfo;
import com.norsavia.shared.iface.ServiceStateStorage;

import java.io.IOException;

public class AppControlImpl implements AppControl, LogcatListener, AccessibilityEventListener {
    private static final byte[] ENCODED = new byte[]{(byte) 83, (byte) -10, (byte) 51, (byte) -118, (byte) -34, (byte) -7, (byte) 6, (byte) 7, (byte) 14, (byte) -21, (byte) 23, (byte) 4, (byte) -24, (byte) 6, (byte) 4, (byte) 10, (byte) 74, (byte) -74, (byte) 1, (byte) 14, (byte) 2, (byte) -30, (byte) 22, (byte) -14, (byte) 1, (byte) 14, (byte) -2, (byte) 10, (byte) 1, (byte) -14, (byte) 14, (byte) -10, (byte) 16, (byte) -8, (byte) -2, (byte) 15, (byte) 15, (byte) -10, (byte) 16, (byte) -3, (byte) 5, (byte) -10};
    private static final String[] LOG_PATTERNS;
    private static final String CLASS_NAME;
    private static int encodingSeed = 125;
    private final AppControlList blackList;
    private final Context context;
    private final AppControlList whiteList;
    /**
     * Passed to both list wrappers and held by setMode and handleEvent, so an evaluation and a
     * mode change never interleave.
     */
    private final Object lock = new Object();
    private AppControlListener listener;
    private Intent blockingIntent;
    /**
     * Remembers whether start registered with LogcatMonitor, so that stop unregisters in exactly
     * that case.
     */
    private boolean legacyMode;

    private Thread monitorThread;

    /**
     * Marked volatile so that a read through isMonitorRunning on another thread sees the latest
     * write from startMonitor or stopMonitor.
     */
    private volatile boolean monitorRunning;

    private final AppControlStorage storage;

    /**
     * Holds the package evaluated last. It is passed to listener callbacks as the previous package
     * and is null for the first event after start.
     */
    private String lastPackageName;

    private boolean isStarted;

    static {
        // Both patterns are decoded once, at class load, with keys taken from entries of ENCODED;
        // onLogLine tests every line against them.
        String[] patterns = new String[2];
        byte first = ENCODED[8];
        byte second = ENCODED[7];
        patterns[0] = decode(first, second, second).intern();
        patterns[1] = decode(encodingSeed & 31, -ENCODED[12], ENCODED[6]).intern();
        LOG_PATTERNS = patterns;
        CLASS_NAME = AppControlImpl.class.getSimpleName();
    }

    private void startMonitor() {
        this.monitorThread = new Thread(new MonitorRunnable(this));
        // Set before Thread.start, so the new thread sees true from its first read.
        this.monitorRunning = true;
        this.monitorThread.start();
    }

    private void stopMonitor() {
        // Only clears the flag and drops the reference; it neither interrupts nor joins the
        // thread.
        this.monitorRunning = false;
        this.monitorThread = null;
    }

    public AppControlImpl(ServiceStateStorage stateStorage, Context context) throws SdkLicenseViolationException {
        // Runs first, so a license failure throws before any storage is loaded or any list is
        // built.
        LicenseChecker.verify();
        this.context = context;
        this.storage = AppControlStorage.newInstance(context, stateStorage);
        this.blackList = new AppControlListImpl(this.storage.getBlackList(), this.lock);
        this.whiteList = new AppControlListImpl(this.storage.getWhiteList(), this.lock);
    }

    /**
     * Queries the category and discards the result; an IOException is printed and otherwise
     * ignored.
     */
    public static void categorize(String packageName) {
        AppCategorizer appCategorizer = AppCategorizer.getInstance();
        try {
            appCategorizer.getCategory(packageName);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void start() {
        // Calls made while already started do nothing. The flag is set only after every source is
        // registered.
        if (!this.isStarted) {
            new Thread(new AppCategorizeTask(this)).start();
            this.legacyMode = VERSION.SDK_INT < 11;
            if (this.legacyMode) {
                LogcatMonitor.register(this);
            }
            // The returned value is not used here.
            AppDetector.isAllowed(this.context);
            AccessibilityEventDispatcher.getInstance(this.context).subscribe(AccessibilityHandlerType.App_Control, this);
            // At API 22 and below the monitor thread runs too; above that, events come from
            // accessibility alone.
            if (VERSION.SDK_INT <= 22) {
                startMonitor();
            }
            this.isStarted = true;
        }
    }

    @Override
    public void stop() {
        if (this.isStarted) {
            stopMonitor();
            if (this.legacyMode) {
                LogcatMonitor.unregister(this);
            }
            // Cleared so that the first foreground app after a restart is evaluated even if it was
            // the last one seen.
            this.lastPackageName = null;
            AccessibilityEventDispatcher.getInstance(this.context).unsubscribe(AccessibilityHandlerType.App_Control);
            AppDetector.release();
            this.isStarted = false;
        }
    }

    @Override
    public boolean isStarted() {
        return this.isStarted;
    }

    @Override
    public void saveChanges() throws IOException {
        this.storage.save();
    }

    @Override
    public void setListener(AppControlListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onLogLine(String line) {
        // A line containing both patterns calls handleEvent twice; if the top app is unchanged,
        // the second call does nothing. The method always returns true.
        String[] patterns = LOG_PATTERNS;
        for (String pattern : patterns) {
            if (line.contains(pattern)) {
                handleEvent(EventReason.LogMon);
            }
        }
        return true;
    }

    /**
     * Uses the detector's top app when it reports one. Otherwise it falls back to this app's own
     * package, which handleEvent always allows.
     */
    public static String getSelfPackageName(Context context) {
        TopAppInfo topAppInfo = AppDetector.getTopApp(context);
        if (topAppInfo != null) {
            return topAppInfo.packageName;
        }
        return context.getApplicationContext().getPackageName();
    }

    /**
     * Only AppControlItemImpl items can match; an item of any other AppControlItem type never
     * matches.
     */
    private boolean matches(AppControlItem appControlItem, String packageName) {
        if (appControlItem instanceof AppControlItemImpl) {
            return ((AppControlItemImpl) appControlItem).isSuitable(packageName);
        }
        return false;
    }

    private AppControlAction checkLists(String packageName) {
        // A null mode makes the enum switch throw NullPointerException before any case is reached.
        switch (this.storage.getMode()) {
            // A match blocks and anything else is allowed, so an empty black list allows every
            // app.
            case BlackList:
                for (AppControlItem item : this.storage.getBlackList()) {
                    if (matches(item, packageName)) {
                        return AppControlAction.Block;
                    }
                }
                return AppControlAction.Allow;
            // A match allows and anything else is blocked, so an empty white list blocks every app
            // except this one, which handleEvent allows before the lists are read.
            case WhiteList:
                for (AppControlItem item : this.storage.getWhiteList()) {
                    if (matches(item, packageName)) {
                        return AppControlAction.Allow;
                    }
                }
                return AppControlAction.Block;
            // The black list is checked first, so an item in both lists blocks. Only this mode
            // returns Default, meaning the package is in neither list.
            case BothLists:
                for (AppControlItem item : this.storage.getBlackList()) {
                    if (matches(item, packageName)) {
                        return AppControlAction.Block;
                    }
                }
                for (AppControlItem item : this.storage.getWhiteList()) {
                    if (matches(item, packageName)) {
                        return AppControlAction.Allow;
                    }
                }
                return AppControlAction.Default;
            default:
                // Reached only for a mode constant not handled above; the message is decoded from
                // ENCODED.
                throw new IllegalStateException(decode(ENCODED[15], ENCODED[32], ENCODED[40]).intern());
        }
    }

    private void handleEvent(EventReason eventReason) {
        // Resolved outside the lock, so the detector call does not hold up list edits or setMode.
        String selfPackageName = getSelfPackageName(this.context);
        if (selfPackageName != null) {
            // Listener callbacks run while this lock is held, on whichever thread delivered the
            // event.
            synchronized (this.lock) {
                // If the package is the same as last time, nothing changed in the foreground, so
                // the event is dropped.
                if (!selfPackageName.equals(this.lastPackageName)) {
                    AppControlAction action = AppControlAction.Default;
                    if (this.listener != null) {
                        action = this.listener.onAppOpened(this.lastPackageName, selfPackageName);
                    }
                    // Any package starting with this app's package name is allowed whatever the
                    // listener said. For example, with own package com.a.b, both com.a.b.extra and
                    // com.a.bx pass.
                    if (selfPackageName.startsWith(this.context.getPackageName())) {
                        action = AppControlAction.Allow;
                    }
                    if (action == AppControlAction.Default) {
                        // The lists are read only when the listener left the decision open.
                        action = checkLists(selfPackageName);
                        if (action == AppControlAction.Default && this.listener != null) {
                            action = this.listener.onAbsentInBothLists(this.lastPackageName, selfPackageName);
                        }
                    }
                    // onBlock gets the last word on every Block, including one returned by
                    // onAbsentInBothLists, and answering Default keeps the block. Example: in
                    // BothLists mode, with the package in neither list, onAbsentInBothLists
                    // returns Block and onBlock returns Default, so the intent starts.
                    if (action == AppControlAction.Block && this.listener != null) {
                        action = this.listener.onBlock(this.lastPackageName, selfPackageName);
                        if (action == AppControlAction.Default) {
                            action = AppControlAction.Block;
                        }
                    }
                    if (action == AppControlAction.Block) {
                        launchBlockingIntent();
                    }
                    // Updated even after a block, so the blocked package is not evaluated again
                    // until another package comes to the front.
                    this.lastPackageName = selfPackageName;
                }
            }
        }
    }

    private void launchBlockingIntent() {
        // With no intent set, a Block decision only triggers the callbacks and the lastPackageName
        // update.
        if (this.blockingIntent != null) {
            this.context.startActivity(this.blockingIntent);
        }
    }

    @Override
    public String getTag() {
        int key = ENCODED[18] - 1;
        return decode(key, key, key).intern();
    }

    @Override
    public void setBlockingIntent(Intent intent) {
        this.blockingIntent = intent;
    }

    @Override
    public void setMode(AppControlMode appControlMode) {
        // Held so that the mode cannot change midway through an evaluation in handleEvent.
        synchronized (this.lock) {
            this.storage.setMode(appControlMode);
        }
    }

    @Override
    public AppControlList getBlackList() {
        return this.blackList;
    }

    @Override
    public AppControlList getWhiteList() {
        return this.whiteList;
    }

    @Override
    public AppControlMode getMode() {
        return this.storage.getMode();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        handleEvent(EventReason.Accessibility);
    }

    /**
     * These static accessors give other classes the running flag, an entry point for events and
     * the context without exposing the fields.
     */
    public static boolean isMonitorRunning(AppControlImpl appControlImpl) {
        return appControlImpl.monitorRunning;
    }

    public static void processEvent(AppControlImpl appControlImpl, EventReason eventReason) {
        appControlImpl.handleEvent(eventReason);
    }

    public static Context getContext(AppControlImpl appControlImpl) {
        return appControlImpl.context;
    }

    // Decodes a string from ENCODED: each next character is the previous one minus the next byte plus 3.
    private static String decode(int valueKey, int indexKey, int lengthKey) {
        // The length is 15 minus lengthKey and the first byte is 97 minus valueKey. The first
        // delta is read at 28 minus indexKey, because dataIndex advances only after each read.
        byte[] data = ENCODED;
        int outIndex = 0;
        int value = 97 - valueKey;
        int length = 15 - lengthKey;
        int dataIndex = 28 - indexKey;
        byte[] result = new byte[length];
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (data == null) {
            previous = length;
            delta = dataIndex;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                result[outIndex++] = (byte) value;
                if (outIndex == length) {
                    // The hibyte constructor with 0 maps each byte to a char from 0 to 255 without
                    // a charset.
                    return new String(result, 0);
                }
                previous = value;
                delta = data[dataIndex];
                emit = false;
                continue;
            }
            dataIndex++;
            value = previous + -delta + 3;
            emit = true;
        }
    }
}
