package com.norsavia.shared.cellmon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.norsavia.internal2.ActivityResultListener;
import com.norsavia.internal2.DeviceAdminHelper;
import com.norsavia.shared.SdkUtils;

/**
 * Starts a system screen for a result and passes the result to the registered listener.
 */
public class FakeActivity extends Activity
{

    private static final byte[] encodedStrings = { 42, 110, -49, -50, -15, 2, 8, -10, 6, -2, -15, 2, 8, -10, 6, -2, -23, 19, 12, -8, -69, 77, 8, -2, 1, -84, 66, 3, -69, 83, -3, -11, -2, 6, -3, 3, -4, -1, 13, -10, 14, -3, -6, -5, -54, 59, 5, 6, -15, 9, 6, -70, 51, 2, 17, -11, 6, -1, -64, 39, -7, -5, 5, 5, 1, -19, 11, 0, 19, -15, -15, 2, 8, -10, 6, -2, -15, 17, -17, 12, 18, -18, 2, -11, 1, -15, 2, 8, -10, 6, -2, 26, -17, -13, 12, -8, 13, -10, 14, -3, -6, -5, -54, 59, 5, 6, -15, 9, 6, -70, 55, 19, -4, -2, -17, -51, 36, -13, 15, 1, -3, -4, 17, -13, -13, 14, 2, -9, 8, };

    private static int offsetSeed = 239;

    /**
     * A single static listener is shared by every instance. Setting a new one replaces the old,
     * and null disables delivery.
     */
    private static ActivityResultListener resultListener;

    public static void setResultListener(ActivityResultListener resultListener){
        FakeActivity.resultListener = resultListener;
    }

	private static final String className = FakeActivity.class.getSimpleName();

    private Intent createPackageUriIntent(String packageName) {
        int offset = offsetSeed & 48;
        // The package name becomes the scheme-specific part of the data URI, and a boolean extra
        // set to true is added.
        Intent intent = new Intent(decodeActivityString(offset, offset | 26, encodedStrings[118]));
        intent.putExtra(decodeActivityString(encodedStrings[91] + 1, encodedStrings[67], encodedStrings[118]), true);
        byte seed = encodedStrings[67];
        intent.setData(Uri.fromParts(decodeActivityString(seed, seed | 92, encodedStrings[67]),
                packageName, null));
        return intent;
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

        // These extras are written by createLaunchIntent (action 1) and createCheckIntent (action
        // 2). An intent without them defaults to action 0 and finishes at once.
        int action = getIntent().getIntExtra(decodeActivityString(encodedStrings[27],
                encodedStrings[17] + 1, offsetSeed & 48), 0);
        String parameter = getIntent().getStringExtra(decodeActivityString(encodedStrings[46],
                encodedStrings[66], offsetSeed & 48));

        switch (action) {
        case 1:
            // A missing parameter for action 1 or 2 throws IllegalArgumentException out of
            // onCreate.
            requireNonNullArg(parameter);
            // No admin screen is shown when findActiveAdmin returns null; the activity just
            // closes.
            if (DeviceAdminHelper.findActiveAdmin(this, parameter) == null) {
                finish();
                break;
            }

            Intent intent = DeviceAdminHelper.createAdminIntent(this, parameter);
            intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Request codes 102 and 103 reach the listener unchanged, which is how it tells the
            // two actions apart.
            startActivityForResult(intent, 102);
            break;
        case 2:
            requireNonNullArg(parameter);

            if (!SdkUtils.isPackageExisted(this, parameter)) {
                break;
            }

            startActivityForResult(createPackageUriIntent(parameter), 103);
            break;
        default:
            finish();
            break;
        }
	}

    private void requireNonNullArg(String parameter) {
        if (parameter == null) {
            throw new IllegalArgumentException(decodeActivityString(22, 22 | 64,
                    encodedStrings[67]));
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded, including cancellations, whatever resultCode holds. The
        // activity finishes before the listener runs.
        finish();
        if (resultListener != null) {
            resultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

	public static Intent createLaunchIntent(Context context, String adminClsName) {
        Intent deviceAdminIntent = new Intent(context, FakeActivity.class);
        deviceAdminIntent.putExtra(decodeActivityString(encodedStrings[27],
                encodedStrings[17] + 1, offsetSeed & 48), 1);
        // FLAG_ACTIVITY_NEW_TASK lets a Context that is not an Activity start this screen.
        deviceAdminIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        deviceAdminIntent.putExtra(decodeActivityString(encodedStrings[46],
                encodedStrings[66], offsetSeed & 48), adminClsName);
        return deviceAdminIntent;
    }

    public static Intent createCheckIntent(Context context, String packageName) {
        Intent checkPackageIntent = new Intent(context, FakeActivity.class);
        checkPackageIntent.putExtra(decodeActivityString(encodedStrings[27],
                encodedStrings[17] + 1, offsetSeed & 48), 2);
        checkPackageIntent.putExtra(decodeActivityString(encodedStrings[46],
                encodedStrings[66], offsetSeed & 48), packageName);
        checkPackageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return checkPackageIntent;
    }

    // Each next byte is the previous one plus the table entry
    private static String decodeActivityString(int lengthSeed, int positionSeed, int valueSeed)
    {
        // Reads length - 1 table entries starting at index 96 - positionSeed. These must stay
        // within the 129-entry table.
        int length = lengthSeed + 7;
        int tablePosition = 95 - positionSeed;
        int currentByte = 112 - valueSeed;
        byte[] decodedString = new byte[length];
        int decodedCount = 0;

        while (true) {
            tablePosition++;
            decodedString[decodedCount] = (byte) currentByte;
            if (decodedCount == length - 1) {
                return new String(decodedString, 0).intern();
            }
            decodedCount++;
            currentByte = currentByte + encodedStrings[tablePosition];
        }
    }
}
