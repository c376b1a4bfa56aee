package com.norsavia.internal2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Broadcasts within the process: an intent reaches the receivers registered here whose filter
 * takes its action, on the main thread.
 */
public final class BroadcastSender {
    private static BroadcastSender instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<IntentFilter> filters = new ArrayList<>();

    private BroadcastSender(Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    public static synchronized BroadcastSender getInstance(Context context) {
        if (instance == null) {
            instance = new BroadcastSender(context);
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        int index;
        while ((index = receivers.indexOf(receiver)) >= 0) {
            receivers.remove(index);
            filters.remove(index);
        }
    }

    public synchronized void send(final Intent intent) {
        for (int i = 0; i < receivers.size(); i++) {
            if (filters.get(i).hasAction(intent.getAction())) {
                final BroadcastReceiver receiver = receivers.get(i);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        receiver.onReceive(context, intent);
                    }
                });
            }
        }
    }
}
