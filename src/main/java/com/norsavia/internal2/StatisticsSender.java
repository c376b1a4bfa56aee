/*
 * A lazily created singleton KeyFilter that sends a URL string to one of two statistics senders.
 * With it go the URL's resolved IP address, the OS release, the app's APK path and the
 * ServiceLocator handle. isBlocked uses WavStatisticsSender and requires
 * LicenseManager2.isUpdateAllowed; isAllowed uses ApCloudStatisticsSender and requires
 * isDeviceBound. Each returns false when its licence check fails.
 */
package com.norsavia.internal2;

import android.content.Context;
import android.os.Build;

import com.dorrarex.components.statistics.apcloud.ApCloudStatisticsSender;
import com.dorrarex.components.statistics.wav.WavStatisticsSender;
import com.evvania.ksn.locator.ServiceLocator;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public final class StatisticsSender implements KeyFilter {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile StatisticsSender sInstance;
    private final String mOsRelease;
    private final String mSourceDir;

    private StatisticsSender(Context context) {
        this.mOsRelease = Build.VERSION.RELEASE;
        this.mSourceDir = context.getApplicationContext().getApplicationInfo().sourceDir;
    }

    /**
     * Only the first caller's context is used, and contexts passed later are ignored.
     */
    public static StatisticsSender getInstance(Context context) {
        if (sInstance == null) {
            synchronized (StatisticsSender.class) {
                if (sInstance == null) {
                    sInstance = new StatisticsSender(context);
                }
            }
        }
        return sInstance;
    }

    @Override
    public boolean isBlocked(String str) {
        if (!LicenseManager2.getInstance().isUpdateAllowed()) {
            return false;
        }
        return WavStatisticsSender.sendWithDefaults(this.mOsRelease, str, resolveHostAddress(str), this.mSourceDir, ServiceLocator.getInstance().getHandle());
    }

    @Override
    public boolean isAllowed(String str) {
        if (!LicenseManager2.getInstance().isDeviceBound()) {
            return false;
        }
        return ApCloudStatisticsSender.send(this.mOsRelease, str, resolveHostAddress(str), this.mSourceDir, ServiceLocator.getInstance().getHandle());
    }

    /**
     * Does a blocking DNS lookup on the calling thread. It returns null for a malformed URL or an
     * unknown host, and that null is passed on to the sender.
     */
    private static byte[] resolveHostAddress(String str) {
        try {
            URL url = new URL(str);
            return InetAddress.getByName(url.getHost()).getAddress();
        } catch (MalformedURLException | UnknownHostException unused) {
            return null;
        }
    }
}
