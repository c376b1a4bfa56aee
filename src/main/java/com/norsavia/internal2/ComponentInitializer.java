package com.norsavia.internal2;

import android.content.Context;
import android.util.Log;

import com.norsavia.AppInstallationReceiver;
import com.norsavia.shared.MountReceiver;

/**
 * Registers, at start, the receivers and holders that the components listen through, and checks
 * the host's manifest.
 */
final class ComponentInitializer {
    private static final String TAG = ComponentInitializer.class.getSimpleName();

    private ComponentInitializer() {
    }

    static void init(Context context) {
        if (!ComponentVerifier.verifyManifest(context)) {
            Log.e(TAG, "The manifest lacks components that the SDK needs");
        }
        MountReceiver.getInstance().setAppContext(context);
        AppInstallationReceiver.register(context);
        SimAccessorHolder.init(context);
        MarkerFile.deleteMarker(context);
    }
}
