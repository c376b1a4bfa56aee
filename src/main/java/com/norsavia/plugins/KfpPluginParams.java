package com.norsavia.plugins;

import android.os.Bundle;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Properties names and possible value types for KfpPlugin behavior customization.
 * @hide
 */
@PublicAPI
public final class KfpPluginParams {

    /**
     * Sets User ID.
     */
    public static final String PARAM_NAME_KFP_PLUGIN_SET_USER_ID = "kfp_plugin_set_user_id";

    /**
     * Sending of IMSI data.
     */
    public static final String PARAM_NAME_KFP_PLUGIN_SEND_IMSI_ARRAY = "kfp_plugin_send_imsi";

    /**
     * Sending of coordinates.
     */
    public static final String PARAM_NAME_KFP_PLUGIN_SEND_SDK_COORDINATES = "kfp_plugin_send_coordinates";

    /**
     * Sending of mobile app actions.
     * Object is created by {@link #createMobAppActionEventObject}.
     */
    public static final String PARAM_NAME_KFP_PLUGIN_SEND_MOB_APP_ACTION = "kfp_plugin_send_mob_app_action";

    /**
     * Sending of emulator detection.
     */
    public static final String PARAM_NAME_KFP_PLUGIN_SEND_EMUL_DETECTION = "kfp_plugin_send_emulator_detection";

    /**
     * Adds statistic target.
     * Object is created by {@link #createStatTargetObject}.
     */
    public static final String PARAM_NAME_KFP_ADD_STATISTIC_TARGET = "kfp_plugin_add_stat_target";


    /**
     * Action type: payment.
     */
    public static final String ACTION_TYPE_PAYMENT = "ActionPayment";
    public static final String ACTION_TYPE_ACCOUNT_SETTINGS_CHANGE = "ActionAccountSettings";
    public static final String ACTION_TYPE_APP_SETTINGS_CHANGE = "ActionApplicationSettingsChange";

    public static final String ACTION_RESULT_SUCCESS = "ResultSuccess";
    public static final String ACTION_RESULT_FAILURE = "ResultFailure";


    /**
     * Holds only constants and helpers, so it is not instantiable.
     */
    private KfpPluginParams() {
    }

    /**
     * Create object to send mob app action to KFP
     *
     * @param type    mob app event type constants {@link #ACTION_TYPE_PAYMENT, #ACTION_TYPE_ACCOUNT_SETTINGS_CHANGE, #ACTION_TYPE_APP_SETTINGS_CHANGE }
     * @param result  mob app event result constants {@link #ACTION_RESULT_SUCCESS, #ACTION_RESULT_FAILURE }
     * @param details action details
     */
    public static Object createMobAppActionEventObject(String type, String result, String details) {
        // The three keys are decoded on every call and must match the ones
        // checkMobAppActionsObject reads.
        Bundle map = new Bundle();
        // Null arguments are stored, but the bundle then fails checkMobAppActionsObject, which
        // requires all three strings to be non-null.
        map.putString(decodeString(encodedNames[55], 293, encodedNames[115]), type);
        map.putString(decodeString(encodedNames[12], 119, encodedNames[115]), result);
        map.putString(decodeString(encodedNames[119], 130, encodedNames[115]), details);
        return map;
    }

    /**
     * Returns true only for a Bundle with all three string entries non-null. Any other type,
     * including null, gives false.
     */
    public static boolean checkMobAppActionsObject(Object object) {
        if (object instanceof Bundle) {
            Bundle b = (Bundle) object;
            return b.getString(decodeString(encodedNames[55], 293, encodedNames[115])) != null &&
                    b.getString(decodeString(encodedNames[12], 119, encodedNames[115])) != null &&
                    b.getString(decodeString(encodedNames[119], 130, encodedNames[115])) != null;
        }

        return false;
    }

    /**
     * Create object to set statistic target
     * @param name - statistic target name
     * @param id - statistic target id
     * @param category - statistic target category
     */
    public static Object createStatTargetObject(String name, byte[] id, String category) {
        Bundle map = new Bundle();
        // The keys must match checkStatTargetObject. The id is checked with getByteArray, so it
        // must be stored as a byte array.
        map.putString(decodeString(encodedNames[40], encodedNames[40], encodedNames[115]), name);
        map.putByteArray(decodeString(encodedNames[119], encodedNames[159], encodedNames[115]), id);
        map.putString(decodeString(encodedNames[55], encodedNames[27], encodedNames[115]), category);
        return map;
    }

    /**
     * Returns true only for a Bundle with name, id and category all non-null. Any other object
     * gives false.
     */
    public static boolean checkStatTargetObject(Object object) {
        if (object instanceof Bundle) {
            Bundle b = (Bundle) object;
            return b.getString(decodeString(encodedNames[40], encodedNames[40], encodedNames[115])) != null &&
                    b.getByteArray(decodeString(encodedNames[119], encodedNames[159], encodedNames[115])) != null &&
                    b.getString(decodeString(encodedNames[55], encodedNames[27], encodedNames[115])) != null;
        }

        return false;
    }

    // Rebuilds a string from the difference table: each next byte is the previous one minus a table entry.
    private static String decodeString(int lengthKey, int positionKey, int startKey) {
        byte[] table = encodedNames;
        // Length is lengthKey + 4, the first value is startKey + 65, and reading starts at 297 -
        // positionKey. For example, positionKey 293 starts at table entry 4.
        int last = lengthKey + 4;
        int count = -1;
        int value = startKey + 65;
        int position = 297 - positionKey;
        byte[] decoded = new byte[last];
        last--;

        while (true) {
            count++;
            decoded[count] = (byte) value;
            if (count == last) {
                // Interned so that repeated key lookups share one instance.
                return new String(decoded, 0).intern();
            }
            value = value - table[position];
            position++;
        }
    }

    /**
     * Entries 12, 27, 40, 55, 115, 119 and 159 also serve as decode arguments, so editing any of
     * them changes the keys as well as the data.
     */
    private static final byte[] encodedNames = {15, -125, 109, 15, -2, -2, -17, 11, -6, 1, 26, -37, 9, 11, 5, -10, 17,
            -17, 4, -9, 14, -2, -5, 15, -20, 14, -9, 10, 5, -10, -4, -6, 10, -34, -17, 11, -6, 1, 45, -47, 0, 4, 3, 6,
            2, -19, 11, -6, 1, 27, -18, -15, 0, 11, -5, 7, -12, 48, -37, 7, -13, 7, 2, 5, -10, 17, -17, 4, -9, 14, -2,
            -5, 15, -20, 14, -9, 10, 5, -4, -12, 0, -3, 14, -5, -5, 13, -19, 15, -14, 5, -10, 17, -17, 4, -9, 14, -2,
            -5, 15, -20, 14, -15, 21, -22, 2, 14, -13, 19, -10, 5, -34, -17, 11, -6, 1, 30, -17, -24, 12, 8, -9, -6, 5,
            -10, 17, -17, 4, -9, 14, -2, -5, 15, -2, -3, 0, 5, -20, -1, 19, -19, 21, -21, 19, -17, 11, 2, -15, -34, -17,
            11, -6, 1, 45, -34, 0, -12, -6, 7, -6, 33, -18, -15, 0, 11, -5, 7, -12, -5, -1, -14, 16, -15, 9, -7, -4, 11,
            -6, 1, -2, -2, -17, 11, -6, 1, 28, -19, -14, -2, 9, -8, 5, -10, 17, -17, 4, -9, 14, -2, -5, 15, -20, 14, -9,
            10, 5, -14, -2, 13, 3, -2, -15, 0, 17, -2, -2, -17, 11, -6, 1, -19, -14, -2, 9, -8, 46, -27, -8, -3, -9, 3,
            13, 5, -10, 17, -17, 4, -9, 14, -2, -5, 15, -20, 14, -9, 10, 5, -6, -8, -8, 9, 11, -19, 5, -3, 19, -5, -1,
            -15, 15, 2, -17, 11, -6, 1, -4, -2, -13, -2, 11, 3, -3, 6, 2, -19, 15, -19, -14, -2, 9, -8, 33, -34, 18, 0,
            -2, -14, 0, -4, -12, 1, -5, -2, 8, 8, -13, 41, -27, -22, 3, 6};
}
