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
    private final List<ReceiverRegistration> registrations = new ArrayList<>();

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
        ReceiverRegistration registration = new ReceiverRegistration(filter, receiver);
        registration.registered = true;
        registrations.add(registration);
    }

    /** A broadcast already sent but not yet delivered no longer reaches the receiver. */
    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            ReceiverRegistration registration = registrations.get(i);
            if (registration.receiver == receiver) {
                registration.registered = false;
                registrations.remove(i);
            }
        }
    }

    public synchronized void send(final Intent intent) {
        for (final ReceiverRegistration registration : registrations) {
            if (registration.filter.hasAction(intent.getAction())) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (registration.registered) {
                            registration.receiver.onReceive(context, intent);
                        }
                    }
                });
            }
        }
    }
}
