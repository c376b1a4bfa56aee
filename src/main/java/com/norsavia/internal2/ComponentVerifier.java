package com.norsavia.internal2;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.norsavia.AppInstallationReceiver;
import com.norsavia.SdkService;
import com.norsavia.StartReceiver;
import com.norsavia.shared.cellmon.FakeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks that the app manifest declares the service, activity, permissions and receiver filters
 * the SDK needs, and logs each one that is missing.
 */
public final class ComponentVerifier {
    private static final List<Class<? extends Service>> services;
    private static final List<Class<? extends Activity>> activities;
    private static final List<String> requiredPermissions;
    private static final Map<Class<? extends BroadcastReceiver>, List<Intent>> receiverIntents;

    private static final byte[] encodedData = {31,-50,94,-112,-39,76,-86,10,1,67,-35,-47,8,-16,1,4,3,21,-22,-15,3,1,-1,-16,-3,68,-76,9,-1,74,-70,-13,8,-16,81,-80,-3,-7,82,-85,1,9,0,-8,1,-21,87,-67,63,-79,10,-15,8,1,-21,3,-5,-9,87,-87,0,12,-16,68,-69,9,-15,3,2,-12,-2,8,-8,-1,50,24,-9,0,-80,74,-47,8,-16,1,4,3,21,-22,-15,3,1,-1,-16,-3,68,-76,9,-1,74,-70,-13,8,-16,81,-80,-3,-7,82,-85,1,9,0,-8,1,-21,87,-67,63,-79,10,-15,8,1,-21,3,-5,-9,87,-84,11,0,-4,-6,-15,15,41,24,-7,-80,81,-81,-5,80,-75,-13,75,-78,81,-75,-7,-8,13,-11,-8,82,-72,-5,-5,-10,13,-15,54,24,-9,0,-80,74,-15,8,-16,1,4,3,52,-61,-7,-8,13,-11,-8,68,-53,-4,-19,9,-8,-1,62,-36,13,-4,-10,8,-8,0,-28,11,11,-13,2,9,-4,-4,-1,-14,0,61,-53,-23,1,13,-9,59,-38,11,2,-5,-23,-39,76,-86,10,1,67,-35,-47,8,-16,1,4,3,21,-22,-15,3,1,-1,-16,-3,68,-76,9,-1,74,-70,-13,8,-16,81,-80,-3,-7,82,-85,1,9,0,-8,1,-21,87,-67,63,-79,10,-15,8,1,-21,3,-5,-9,87,-71,-9,5,-10,6,-11,-8,56,24,-9,0,-80,74,-15,8,-16,1,4,3,52,-61,-7,-8,13,-11,-8,68,-53,-4,-19,9,-8,-1,62,-36,13,-4,-10,8,-8,0,-28,28,-5,-2,-3,-1,-15,8,-16,1,4,3,52,-61,-7,-8,13,-11,-8,68,-53,-4,-19,9,-8,-1,62,-36,13,-4,-10,8,-8,0,-28,11,11,-10,-4,-9,15,-1,-14,0,61,-53,-23,1,13,-9,59,-32,9,-22,5,9,-7,-15,8,-16,1,4,3,52,-68,9,-15,3,2,-12,-2,8,-8,-1,62,-43,20,-12,4,-28,17,-5,10,-10,8,-23,1,13,-9,-15,8,-16,1,4,3,52,-68,9,-15,3,2,-12,-2,8,-8,-1,62,-29,-7,-8,13,-15,2,7,-17,13,-4,-10,8,-8,0,41,9,-2};
    private static int seed = 123;

    static {
        List<Class<? extends Service>> list = new ArrayList<Class<? extends Service>>();
        list.add(SdkService.class);
        services = Collections.unmodifiableList(list);

        List<Class<? extends Activity>> list2 = new ArrayList<Class<? extends Activity>>();
        list2.add(FakeActivity.class);
        activities = Collections.unmodifiableList(list2);

        // The two permission names are decoded once at class load; a missing one is logged by
        // name.
        String[] permissions = new String[2];
        int permissionOffset = seed & 0xbe;
        permissions[0] = decodeString(encodedData[134], permissionOffset, permissionOffset + 2);
        permissions[1] = decodeString(encodedData[134], seed & 0x1e, encodedData[206]);
        requiredPermissions = Collections.unmodifiableList(Arrays.asList(permissions));

        // Each receiver class maps to the intents it must resolve for; all collections are wrapped
        // unmodifiable because they are shared static state.
        Map<Class<? extends BroadcastReceiver>, List<Intent>> map = new HashMap<Class<? extends BroadcastReceiver>, List<Intent>>();
        List<Intent> startIntents = new ArrayList<Intent>();
        startIntents.add(new Intent(decodeString(encodedData[151], 225, seed & 0x1cd)));
        startIntents.add(new Intent(decodeString(encodedData[151], seed & 0x1cd, -encodedData[155])));
        map.put(StartReceiver.class, startIntents);
        // The same data Uri goes on every install intent, so only receiver filters that accept
        // that data match the query.
        Uri uri = Uri.parse(decodeString(encodedData[42], encodedData[42], -encodedData[146]));
        List<Intent> installIntents = new ArrayList<Intent>();
        Intent intent = new Intent(decodeString(encodedData[134], encodedData[134] | 0x80, -encodedData[181]));
        intent.setData(uri);
        installIntents.add(intent);
        intent = new Intent(decodeString(encodedData[134], 262, encodedData[74]));
        intent.setData(uri);
        installIntents.add(intent);
        intent = new Intent(decodeString(encodedData[134], 109, seed & 0xb7));
        intent.setData(uri);
        installIntents.add(intent);
        map.put(AppInstallationReceiver.class, installIntents);
        receiverIntents = Collections.unmodifiableMap(map);
    }

    /**
     * Returns true only if every check passes; each missing item adds to the count.
     */
    public static boolean verifyManifest(Context context) {
        String appName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        int criticalErrorCount = 0;
        try {
            PackageInfo packageInfo;
            // Each component kind is read with its own flag, so only the array asked for is
            // filled.
            packageInfo = packageManager.getPackageInfo(appName,
                    PackageManager.GET_ACTIVITIES);
            // A null array means nothing of that kind is requested, and the check is skipped
            // rather than failed.
            if (packageInfo.activities != null) {
                if (!verifyComponents(activities, packageInfo.activities)) {
                    ++criticalErrorCount;
                }
            }
            packageInfo = packageManager.getPackageInfo(appName,
                    PackageManager.GET_SERVICES);
            if (packageInfo.services != null) {
                if (!verifyComponents(services, packageInfo.services)) {
                    ++criticalErrorCount;
                }
            }
            packageInfo = packageManager.getPackageInfo(appName,
                    PackageManager.GET_PERMISSIONS);
            if (packageInfo.requestedPermissions != null) {
                if (!verifyPermissions(packageInfo.requestedPermissions)) {
                    ++criticalErrorCount;
                }
            }
            // Every (receiver, intent) pair is checked separately, so one receiver missing two
            // actions counts twice.
            for (Map.Entry<Class<? extends BroadcastReceiver>, List<Intent>> entry : receiverIntents.entrySet()) {
                List<Intent> intents = entry.getValue();
                for (Intent intent : intents) {
                    boolean found = false;
                    String receiverName = entry.getKey().getName();
                    List<ResolveInfo> resolveInfos = packageManager.queryBroadcastReceivers(intent, PackageManager.GET_RECEIVERS);
                    for (ResolveInfo resolveInfo : resolveInfos) {
                        // Matches on the fully qualified class name of the resolved receiver.
                        if (resolveInfo.activityInfo.name.equals(receiverName)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        Log.e(decodeString(37, encodedData[0], encodedData[38]),
                                String.format(decodeString(-encodedData[11], 349, encodedData[42]),
                                        receiverName, intent.getAction()));
                        ++criticalErrorCount;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {

        }

        return criticalErrorCount == 0;
    }

    private static <T> boolean verifyComponents(List<Class<? extends T>> components,
                                                PackageItemInfo[] declared) {
        int criticalErrorCount = 0;
        // Checks every class rather than stopping at the first missing one, so all gaps are
        // logged.
        for (Class<? extends T> c : components) {
            String componentName = c.getName();
            if (!containsComponent(declared, componentName)) {
                Log.e(decodeString(37, encodedData[0], encodedData[38]),
                        String.format(decodeString(-encodedData[4], 211, -encodedData[183]), componentName));
                ++criticalErrorCount;
            }
        }

        return criticalErrorCount == 0;
    }

    private static boolean containsComponent(PackageItemInfo[] packageItemInfos,
                                             String name) {
        for (PackageItemInfo item : packageItemInfos) {
            // Exact match against the fully qualified name; an item with a null name never
            // matches.
            if (name.equals(item.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks only that each permission is requested in the manifest, not that it is granted.
     */
    private static boolean verifyPermissions(String[] declared) {
        List<String> declaredPermissions = Arrays.asList(declared);

        int criticalErrorCount = 0;
        for (String permission : requiredPermissions) {
            if (!declaredPermissions.contains(permission)) {
                Log.e(decodeString(37, encodedData[0], encodedData[38]),
                        String.format(decodeString(-encodedData[4], 425, encodedData[129]), permission));
                ++criticalErrorCount;
            }
        }

        return criticalErrorCount == 0;
    }

    public static boolean hasSdkService(Context context) {
        return hasService(context, SdkService.class);
    }

    private static boolean hasService(Context context,
                                      Class<? extends Service> type) {
        PackageManager packageManager = context.getPackageManager();
        // An explicit intent for the class, so a match means this app declares that service.
        Intent intent = new Intent(context, type);
        List<ResolveInfo> resolveInfos = packageManager
                .queryIntentServices(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);

        // Any resolved entry counts as present.
        return resolveInfos.size() > 0;
    }

    public static boolean hasReceiver(Context context,
                                       Class<? extends BroadcastReceiver> type) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(context, type);
        List<ResolveInfo> resolveInfos = packageManager
                .queryBroadcastReceivers(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfos.size() > 0;
    }

    public static boolean hasPermission(Context context,
                                        String permission) {
        // During an IPC call this checks the caller's permission as well as this app's.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    // Decodes a string from the delta-encoded bytes of encodedData
    private static String decodeString(int valueSeed, int offset, int lengthSeed) {
        byte[] data = ComponentVerifier.encodedData;
        int index = 0;
        // The result has 88 minus lengthSeed bytes, and the first byte is 112 minus valueSeed.
        int length = 88 - lengthSeed;
        int value = 112 - valueSeed;
        // Later bytes read data from index 429 minus offset onward; each is the previous byte
        // minus that data byte minus 2.
        int position = 428 - offset;
        byte[] result = new byte[length];
        int previous = 0;
        int delta = 0;
        boolean write;
        if (data == null) {
            previous = value;
            delta = position;
            write = false;
        } else {
            write = true;
        }
        while (true) {
            if (write) {
                result[index] = (byte) value;
                index++;
                position++;
                if (index == length) {
                    // Interned, so equal decoded strings share one instance.
                    return new String(result, 0).intern();
                }
                previous = value;
                delta = data[position];
                write = false;
                continue;
            }
            value = previous - delta - 2;
            write = true;
        }
    }
}
