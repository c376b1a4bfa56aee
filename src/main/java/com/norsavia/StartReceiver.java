package com.norsavia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorrarex.components.utils.annotations.NotObfuscated;
import com.norsavia.internal2.SdkCore;

/**
 * Starts the SDK service when the device has booted, if the SDK is started and protection is on.
 */
@NotObfuscated
public class StartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SdkCore core = SdkCore.getInstance();
        if (core.isInitialized() && core.isProtectionEnabled()) {
            SdkService.start(context);
        }
    }
}
