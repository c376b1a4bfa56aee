/*
 * Handles package broadcast intents. Once the antivirus is initialized, each package is checked by
 * an AppTrustChecker on a single background thread. Before that, only two specific actions are
 * remembered, by appending the package name to a JSON list file, which processPendingFiles later
 * replays. The executor is created by whichever method needs it first and then reused.
 */
package com.norsavia.internal2;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PackageEventReceiver
{
    private static final String TAG = PackageEventReceiver.class.getSimpleName();
    private static volatile PackageEventReceiver instance;

    /**
     * Single thread, so trust checks run one at a time in submission order.
     */
    private ExecutorService executor;

    private static final byte[] stringTable = {110, 60, 52, -112, -6, 21, -21, 20, -12, 5, 11, -7, 9, 1, 17, -66, 57, 0,
            22, 16, -7, 17, 0, -3, -2, -51, 62, 8, 9, -12, 12, 9, -67, 54, 5, 20, -8, 9, 2, -61, 37, -12, 5, 11, -7, 9,
            1, 29, -10, -10, 14, -1, -8, 5, 5, 2, 16, -7, 17, 0, -3, -2, -51, 62, 8, 9, -12, 12, 9, -67, 54, 5, 20, -8,
            9, 2, -61, 37, -12, 5, 11, -7, 9, 1, 29, -27, 6, 3, 4, 2, 48, 9, -8, 16, -10, 12, 6, 1, -80, 76, 13, -80,
            81, 4, 8, -81, 76, 8, -2, 14, -8, -5, 14, 0, 20, -18, 2, 24, -20, 8, 0, 22, -16};
    private static int cipherKey = 245;

    public static synchronized PackageEventReceiver getInstance()
    {
        if(instance == null){
            synchronized (PackageEventReceiver.class)
            {
                if(instance == null)
                {
                    instance = new PackageEventReceiver();
                }
            }
        }
        return instance;
    }

    private PackageEventReceiver()
    {

    }

    /**
     * Expects an intent with a data URI: "package:com.example.app" yields "com.example.app".
     * Without data, getData returns null and this throws.
     */
    public void onReceive(Context context, Intent intent)
    {
        final String packageName = intent.getData().getEncodedSchemeSpecificPart();
        final String action = intent.getAction();
        if (AntivirusImpl.getInstance().isInitialized())
        {
            if (this.executor == null) {
                this.executor = Executors.newSingleThreadExecutor();
            }
            // Live events pass false as the last argument, while replayed entries pass true.
            this.executor.submit(new AppTrustChecker(context, packageName, action, false));
        }
        else if ( bytes2String(stringTable[87], stringTable[100], -stringTable[25]).equals(action) )
        {
            queuePendingPackage(context, packageName);
        }
        else if( bytes2String(stringTable[17], stringTable[100], stringTable[50]).equals(action) )
        {
            queuePendingPackage(context, packageName);
        }

    }

    /**
     * Precondition: both the SDK core and the antivirus must be initialized, or an
     * IllegalStateException is thrown.
     */
    void processPendingFiles(Context context)
    {
        if ( ((!SdkCore.getInstance().isInitialized()) || (!AntivirusImpl.getInstance().isInitialized())) ) {
            throw new IllegalStateException(bytes2String(-stringTable[48], 45, cipherKey & 0x15f));
        }

        if ( this.executor == null )
        {
            this.executor = Executors.newSingleThreadExecutor();
        }

        try
        {
            JsonListStore<String> installedPackages = new JsonListStore<>(getPendingFile(context), 30, JsonListStore.stringConverter);
            // Every stored name is replayed with the same action as the first queued branch in
            // onReceive, whichever action originally queued it. A missing or unreadable file is
            // swallowed and nothing is submitted.
            for (String packageName : installedPackages.getItems()) {
                this.executor.submit(new AppTrustChecker(context, packageName,
                        bytes2String(stringTable[87], stringTable[100], -stringTable[25]), true));
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Loads, appends and saves on every call; a failure anywhere drops this package silently.
     */
    private void queuePendingPackage(Context context, String packageName) {
        try
        {
            JsonListStore<String> installedPackages = new JsonListStore<>(getPendingFile(context), 30, JsonListStore.stringConverter);
            installedPackages.add(packageName);
            installedPackages.save();
        }
        catch (Exception ignored)
        {
        }
    }

    static File getPendingFile(Context context)
    {
        // getDir gives a private app directory and creates it if absent; the subdirectory and file
        // names come from the string table.
        File dir = context.getDir("", Context.MODE_PRIVATE);
        File directory = new File(dir, bytes2String(31, stringTable[100], -stringTable[3]));
        return new File(directory, bytes2String(stringTable[18], stringTable[17], stringTable[51]));
    }

    // Decodes an obfuscated string from stringTable.
    private static String bytes2String(int lengthBase, int seed, int offset) {
        // Output byte 0 is 110-seed, and the length is 38-lengthBase. Each next byte is the
        // previous byte plus table[offset+5+k]-3, because offset gains 4 at the start and 1 before
        // every stored byte.
        int value = 110 - seed;
        int pos = 0;
        byte[] table = stringTable;
        offset += 4;
        int last = 38 - lengthBase;
        byte[] out = new byte[last];
        last--;
        int previous = 0;
        int step = 0;
        boolean emit;
        if (table == null) {
            previous = offset;
            step = value;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                offset++;
                out[pos] = (byte) value;
                if (pos == last) {
                    return new String(out, 0).intern();
                }
                pos++;
                previous = value;
                step = table[offset];
                emit = false;
                continue;
            }
            value = previous + step - 3;
            emit = true;
        }
    }
}
