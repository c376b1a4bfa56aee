package com.norsavia;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dorrarex.components.utils.annotations.NotObfuscated;

/**
 * The SDK's background service: while protection is on it keeps the host's process, and with it
 * the SDK's receivers and monitors, running. The system restarts it when it is killed.
 */
@NotObfuscated
public class SdkService extends Service {
    private static final String TAG = SdkService.class.getSimpleName();

    public static void start(Context context) {
        context.startService(new Intent(context, SdkService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, SdkService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "started");
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
