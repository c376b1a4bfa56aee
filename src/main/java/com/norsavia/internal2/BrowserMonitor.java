/*
 * Opens a URL built from the controller's description and ConfigRequestHandler's path prefix in
 * one specific browser component, and tracks whether that launch succeeded. A
 * BrowserActionReceiver, registered through setReceiverEnabled, calls launchBrowser on a matching
 * broadcast. During a launch this object is the ConfigRequestHandler's listener; onDeactivate
 * removes it, clears browserLaunched and asks the controller to reapply. browserLaunched keeps the
 * receiver from launching again until then.
 */
package com.norsavia.internal2;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

final class BrowserMonitor implements RequestListener {
    final Context context;
    final WebFilter controller;
    private final ConfigRequestHandler holder;

    /**
     * Set by launchBrowser, cleared only by onDeactivate, and read by BrowserActionReceiver.
     */
    boolean browserLaunched;
    private BroadcastReceiver receiver = new BrowserActionReceiver(this);
    private boolean receiverRegistered;
    private static final byte[] encodedTable = {71, 75, -103, -43, 18, -5, 19, 2, -1, 0, -49, 64, 10, 11,
            -10, 14, 11, -65, 56, 7, 22, -6, 11, 4, -59, 35, 8, -7, 3, 16, -2, 31, -23, 10, -2, 18, -2, 3, 4, 18, -5,
            19, 2, -1, 0, -49, 64, 10, 11, -10, 14, 11, -65, 56, 7, 22, -6, 11, 4, -59, 45, -8, 1, 23, 17, 3, -58, 62,
            13, 5, -3, 10, -2, -50, 56, 18, -5, 19, 2, -1, 0, -49, 56, 20, 5, 8, -64, 58, 10, 15, 2, 3, -3, -50, 36, 25,
            13, 10, 17, 3, -58, 56, 18, -5, 19, 2, -1, 0, -49, 58, 10, 15, 2, 3, -3};
    private static int seed = 145;

    static boolean isBrowserAvailable(Context context) {
        // Returns false below API level 14 without checking packages; otherwise it is true only
        // when the decoded package is installed.
        if (Build.VERSION.SDK_INT >= 14) {
            byte b = encodedTable[9];
            if (AppDetector.isPackageInstalled(context, decodeString(b, b, encodedTable[4]).intern())) {
                return true;
            }
        }
        return false;
    }

    BrowserMonitor(Context context, WebFilter webFilter) {
        this.context = context;
        this.controller = webFilter;
        this.holder = new ConfigRequestHandler();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Unregisters only when the flag shows the receiver is still registered, so a
            // finalized monitor does not leave it attached to the context.
            if (this.receiverRegistered) {
                unregisterReceiver();
            }
        } finally {
            super.finalize();
        }
    }

    void setReceiverEnabled(boolean enabled) {
        if (enabled) {
            registerReceiver();
        } else {
            unregisterReceiver();
        }
    }

    ConfigRequestHandler getHolder() {
        return this.holder;
    }

    private void registerReceiver() {
        this.context.registerReceiver(this.receiver, new IntentFilter(decodeString(encodedTable[62], 94, encodedTable[9]).intern()));
        this.receiverRegistered = true;
    }

    private void unregisterReceiver() {
        this.context.unregisterReceiver(this.receiver);
        this.receiverRegistered = false;
    }

    final void launchBrowser() {
        // The listener is set before the browser opens and is removed again if the start fails, so
        // a failed launch leaves no listener behind.
        this.holder.setListener(this);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(this.controller.describe());
        stringBuilder.append(ConfigRequestHandler.getPathPrefix());
        this.browserLaunched = BrowserMonitor.openUrlInBrowser(this.context, stringBuilder.toString());
        if (!this.browserLaunched) {
            this.holder.setListener(null);
        }
    }

    @Override
    public void onDeactivate() {
        if (this.browserLaunched) {
            this.holder.setListener(null);
            this.browserLaunched = false;
            this.controller.reapply();
        }
    }

    private static boolean openUrlInBrowser(Context context, String url) {
        Intent intent = new Intent(decodeString(encodedTable[62], -encodedTable[24], encodedTable[12]).intern(), Uri.parse(url));
        // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which is needed when the starting context is
        // not an Activity.
        intent.addFlags(268435456);
        byte b = encodedTable[9];
        // An explicit package and class, so the URL opens only in that component; if it is absent,
        // startActivity throws ActivityNotFoundException, which is logged and gives false.
        intent.setClassName(decodeString(b, b, encodedTable[4]).intern(), decodeString(encodedTable[9], encodedTable[9] | 34, encodedTable[62]).intern());
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            DebugLog.logException(e);
            return false;
        }
    }

    // Decodes a string from the delta-encoded table.
    private static String decodeString(int start, int offset, int size) {
        byte[] table = encodedTable;
        // The output has 36-size characters; the first is 99-2*start, and each next one is the
        // previous plus a table byte minus 5, read from index 98-offset onward.
        int index = 97 - offset;
        int length = 36 - size;
        int pos = 0;
        int value = 99 - 2 * start;
        byte[] out = new byte[length];
        int last = length - 1;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (table == null) {
            previous = last;
            delta = value;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                out[pos] = (byte) value;
                if (pos == last) {
                    return new String(out, 0);
                }
                previous = value;
                index++;
                delta = table[index];
                pos++;
                emit = false;
                continue;
            }
            value = previous + delta - 5;
            emit = true;
        }
    }
}
