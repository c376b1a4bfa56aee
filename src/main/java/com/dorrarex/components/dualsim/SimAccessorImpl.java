/*
 * Reads per-slot SIM data for SimAccessor callers, using public TelephonyManager calls for slot 0
 * and reflective calls on the telephony manager's runtime class for other slots. The constructor
 * resolves that class and fixes the slot count once, and each public method checks the slot
 * against that count before dispatching. For other slots the slot is first mapped to a
 * subscription id, and the candidate method names are then tried until one works. Failures surface
 * as SimApiNotFoundException, which the public methods wrap in SimAccessorException with the slot
 * appended. Service names, method names and messages are all produced by decodeString from one
 * byte table.
 */
package com.dorrarex.components.dualsim;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.norsavia.internal2.SimAccessor;

import java.lang.reflect.Method;

public final class SimAccessorImpl implements SimAccessor {
    private static final String TAG = SimAccessorImpl.class.getSimpleName();
    private static int decodeOffset = 1;
    /**
     * Both the source that decodeString walks and the source of most of its arguments, so changing
     * any byte can alter several decoded names and messages at once.
     */
    private static final byte[] payloadBytes = new byte[]{(byte) 104, (byte) -66, (byte) 81, (byte) 15, (byte) 7, (byte) -8, (byte) 0, (byte) 8, (byte) -11, (byte) 36, (byte) -24, (byte) -16, (byte) -4,
            (byte) 7, (byte) -4, (byte) 6, (byte) 24, (byte) -30, (byte) 13, (byte) -13, (byte) 3, (byte) -6, (byte) 6, (byte) 33, (byte) -52, (byte) 3, (byte) -11, (byte) 36, (byte) -24, (byte) -16, (byte) -4, (byte) 7, (byte) -4, (byte) 6, (byte) 24, (byte) -30, (byte) 13, (byte) -13, (byte) 3, (byte) -6,
            (byte) 6, (byte) 31, (byte) -31, (byte) -9, (byte) 3, (byte) -6, (byte) 4, (byte) -11, (byte) 46, (byte) -50, (byte) 19, (byte) -12, (byte) 24, (byte) 9, (byte) -5, (byte) -38, (byte) -9, (byte) 20, (byte) -12, (byte) 2, (byte) 4, (byte) 67, (byte) -84, (byte) -3, (byte) 18, (byte) -18,
            (byte) 15, (byte) -16, (byte) 8, (byte) -8, (byte) -5, (byte) 10, (byte) -7, (byte) 0, (byte) 36, (byte) -28, (byte) -28, (byte) -9, (byte) -4, (byte) 6, (byte) 0, (byte) 67, (byte) -85, (byte) 4, (byte) 78, (byte) -72, (byte) 1, (byte) -16, (byte) 83, (byte) -42, (byte) -5, (byte) 7, (byte) -5,
            (byte) 40, (byte) -71, (byte) -10, (byte) -4, (byte) 81, (byte) -84, (byte) 6, (byte) -4, (byte) -6, (byte) 42, (byte) -28, (byte) 1, (byte) -16, (byte) 32, (byte) -23, (byte) -5, (byte) 25, (byte) -34, (byte) 18, (byte) -20, (byte) 14, (byte) 1, (byte) -16, (byte) 47, (byte) -34,
            (byte) -18, (byte) 12, (byte) 5, (byte) -3, (byte) 27, (byte) -28, (byte) 28, (byte) -31, (byte) -9, (byte) 3, (byte) -6, (byte) 4, (byte) -28, (byte) -9, (byte) -4, (byte) 6, (byte) 0, (byte) 67, (byte) -85, (byte) 4, (byte) 78, (byte) -72, (byte) 1, (byte) -16, (byte) 83, (byte) -72, (byte) 1,
            (byte) -16, (byte) 32, (byte) -35, (byte) 18, (byte) -18, (byte) 15, (byte) -16, (byte) 8, (byte) 6, (byte) -4, (byte) -14, (byte) 40, (byte) -28, (byte) 1, (byte) -16, (byte) 32, (byte) -35, (byte) 18, (byte) -18, (byte) 15, (byte) -16, (byte) 8, (byte) 6, (byte) -4, (byte) -14,
            (byte) 40, (byte) -28, (byte) -28, (byte) -9, (byte) -4, (byte) 6, (byte) 0, (byte) 67, (byte) -85, (byte) 4, (byte) 78, (byte) -69, (byte) -2, (byte) -16, (byte) 14, (byte) -14, (byte) 4, (byte) 3, (byte) -6, (byte) 8, (byte) 68, (byte) -83, (byte) 2, (byte) 13, (byte) -13, (byte) 3, (byte) -6,
            (byte) 6, (byte) 70, (byte) -84, (byte) -2, (byte) 18, (byte) -20, (byte) 14, (byte) 68, (byte) -71, (byte) -10, (byte) -4, (byte) 81, (byte) -84, (byte) 6, (byte) -4, (byte) -6, (byte) 42, (byte) -28, (byte) -25, (byte) -16, (byte) 11, (byte) -8, (byte) 10, (byte) -16, (byte) 82,
            (byte) -79, (byte) -2, (byte) -6, (byte) 83, (byte) -71, (byte) -10, (byte) -7, (byte) 6, (byte) 9, (byte) -18, (byte) -8, (byte) 6, (byte) -12, (byte) 7, (byte) -8, (byte) 0, (byte) -12, (byte) 88, (byte) -68, (byte) -10, (byte) 10, (byte) -19, (byte) -1, (byte) 82, (byte) -79, (byte) -2,
            (byte) -6, (byte) 83, (byte) -71, (byte) -10, (byte) -7, (byte) 6, (byte) 9, (byte) -11, (byte) 36, (byte) -24, (byte) -16, (byte) -4, (byte) 7, (byte) -4, (byte) 6, (byte) 24, (byte) -30, (byte) 13, (byte) -13, (byte) 3, (byte) -6, (byte) 6, (byte) 34, (byte) -48, (byte) -11, (byte) 36,
            (byte) -24, (byte) -16, (byte) -4, (byte) 7, (byte) -4, (byte) 6, (byte) 24, (byte) -30, (byte) 13, (byte) -13, (byte) 3, (byte) -6, (byte) 6, (byte) 1, (byte) -16, (byte) 47, (byte) -34, (byte) -2, (byte) 4, (byte) -21, (byte) 8, (byte) -9, (byte) 20, (byte) -12, (byte) -10, (byte) 15,
            (byte) 21, (byte) -24, (byte) 1, (byte) -16, (byte) 32, (byte) -23, (byte) -5, (byte) 25, (byte) -34, (byte) 18, (byte) -20, (byte) 14, (byte) 29, (byte) -31, (byte) -9, (byte) 3, (byte) -6, (byte) 4, (byte) 1, (byte) -16, (byte) 32, (byte) -35, (byte) 18, (byte) -18, (byte) 15,
            (byte) -16, (byte) 8, (byte) 6, (byte) -4, (byte) -14, (byte) 40, (byte) -28, (byte) 28, (byte) -31, (byte) -9, (byte) 3, (byte) -6, (byte) 4, (byte) -38, (byte) -9, (byte) 20, (byte) -12, (byte) 2, (byte) 4, (byte) 67, (byte) -74, (byte) -6, (byte) -3, (byte) -6, (byte) 0, (byte) 83, (byte) -84,
            (byte) 6, (byte) -4, (byte) -6, (byte) 42, (byte) -28, (byte) -31, (byte) -14, (byte) 70, (byte) -78, (byte) 83, (byte) -81, (byte) 14, (byte) -18, (byte) -2, (byte) 13, (byte) 68, (byte) -84, (byte) 9, (byte) -5, (byte) 76, (byte) -84, (byte) -2, (byte) 18, (byte) -20, (byte) 14,
            (byte) 68, (byte) -87, (byte) 20, (byte) -12, (byte) -10, (byte) 15, (byte) 68, (byte) -71, (byte) -10, (byte) -4, (byte) 81, (byte) -84, (byte) 6, (byte) -4, (byte) -6, (byte) -28, (byte) -9, (byte) -4, (byte) 6, (byte) 0, (byte) 67, (byte) -85, (byte) 4, (byte) 78, (byte) -72, (byte) 1,
            (byte) -16, (byte) 83, (byte) -84, (byte) 9, (byte) -5, (byte) 76, (byte) -84, (byte) -2, (byte) 18, (byte) -20, (byte) 14, (byte) 68, (byte) -71, (byte) -10, (byte) -4, (byte) 81, (byte) -84, (byte) 6, (byte) -4, (byte) -6, (byte) 42, (byte) -28, (byte) 1, (byte) -16, (byte) 47,
            (byte) -34, (byte) -18, (byte) 12, (byte) 5, (byte) -3, (byte) 27, (byte) -28, (byte) -13, (byte) 1, (byte) 62, (byte) -52, (byte) -14, (byte) 9, (byte) -15, (byte) 2, (byte) 5, (byte) 4, (byte) 53, (byte) -60, (byte) -6, (byte) -7, (byte) 14, (byte) -14, (byte) 3, (byte) 12, (byte) -12,
            (byte) 61, (byte) -71, (byte) 14, (byte) -8, (byte) 6, (byte) -12, (byte) 7, (byte) -8, (byte) 0, (byte) -12, (byte) 74, (byte) -37, (byte) 8, (byte) -4, (byte) 8, (byte) -45, (byte) 0, (byte) -6, (byte) -2, (byte) 18, (byte) -14, (byte) -7, (byte) 0, (byte) 78, (byte) -48, (byte) -23, (byte) -5,
            (byte) 41, (byte) -31, (byte) -18, (byte) 13, (byte) 26, (byte) 4};
    /**
     * Application context taken from the constructor argument; every service lookup after
     * construction uses it.
     */
    private final Context appContext;
    /**
     * Runtime class of the telephony manager instance; it stays null if Class.forName fails, and
     * then invokeFirstAvailable throws before trying any name.
     */
    private Class<?> telephonyClass;
    /**
     * Set once by detectSimCount in the constructor; getSimCount and isValidSlot read this value
     * and never recount.
     */
    private int simCount;
    /**
     * Candidate names tried in order by invokeFirstAvailable. These arrays must stay declared
     * after payloadBytes and decodeOffset, because static initializers run in text order and
     * decodeString needs the table already filled. decodeOffset is 1, so decodeOffset | 266 gives
     * 267.
     */
    private static final String[] roamingMethodNames = new String[]{decodeString(-payloadBytes[465], decodeOffset | 266, payloadBytes[18]), decodeString(payloadBytes[41], payloadBytes[300], payloadBytes[18]), decodeString(-payloadBytes[147], 250, payloadBytes[18]), decodeString(payloadBytes[270], payloadBytes[20], payloadBytes[18])};
    private static final String[] imeiMethodNames = new String[]{decodeString(payloadBytes[9], payloadBytes[9] | 73, payloadBytes[3]), decodeString(payloadBytes[102], 420, payloadBytes[3])};
    private static final String[] subscriberIdMethodNames = new String[]{decodeString(payloadBytes[106], payloadBytes[106] | 281, payloadBytes[3]), decodeString(-payloadBytes[55], decodeOffset | 152, payloadBytes[3])};
    private static final String[] simStateMethodNames = new String[]{decodeString(payloadBytes[9], decodeOffset | 296, payloadBytes[3]), decodeString(payloadBytes[102], decodeOffset | 98, payloadBytes[3])};

    /**
     * appContext and telephonyClass must be assigned before detectSimCount runs, because the count
     * probe uses both.
     */
    public SimAccessorImpl(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(decodeString(-payloadBytes[271], payloadBytes[244], payloadBytes[15]));
        this.appContext = context.getApplicationContext();
        try {
            // Looking the class up by the instance's own name yields its runtime class, and that
            // class is where every reflective lookup searches.
            this.telephonyClass = Class.forName(telephonyManager.getClass().getName());
        } catch (ClassNotFoundException unused) {
        }
        this.simCount = detectSimCount();
    }

    @Override
    public int getSimCount() {
        return this.simCount;
    }

    @Override
    public String getSimSerial(int slot) throws SimAccessorException {
        if (!isValidSlot(slot)) {
            return null;
        }
        try {
            return getSubscriberIdForSlot(slot);
        } catch (SimApiNotFoundException e) {
            // The message is the decoded text with the slot number appended, and the original
            // SimApiNotFoundException is kept as the cause.
            throw new SimAccessorException(decodeString(payloadBytes[16], -payloadBytes[94], -payloadBytes[271]) + slot, e);
        }
    }

    @Override
    public boolean isSimPresent(int slot) throws SimAccessorException {
        if (!isValidSlot(slot)) {
            throw new IllegalArgumentException(decodeString(payloadBytes[23], decodeOffset | 332, -payloadBytes[469]));
        }
        try {
            return isRoamingForSlot(slot);
        } catch (SimApiNotFoundException e) {
            throw new SimAccessorException(decodeString(payloadBytes[53], decodeOffset | 166, -payloadBytes[271]) + slot, e);
        }
    }

    @Override
    public int getSimSubscriptionId(int slot) throws SimAccessorException {
        if (!isValidSlot(slot)) {
            throw new IllegalArgumentException(decodeString(payloadBytes[23], decodeOffset | 332, -payloadBytes[469]));
        }
        try {
            return readSimStateForSlot(this.appContext, simStateMethodNames, slot);
        } catch (SimApiNotFoundException e) {
            throw new SimAccessorException(decodeString(payloadBytes[50], decodeOffset | 386, -payloadBytes[271]) + slot, e);
        }
    }

    /**
     * Slot 0 uses the public getSimState. Other slots map to a subscription id, take the first
     * working name from methodNames, and parse the result's text as an int. For example, a result
     * printing as 5 returns 5, while non-numeric text throws SimApiNotFoundException with the slot
     * appended.
     */
    private int readSimStateForSlot(Context context, String[] methodNames, int slot) throws SimApiNotFoundException {
        if (slot == 0) {
            return ((TelephonyManager) this.appContext.getSystemService(decodeString(-payloadBytes[271], payloadBytes[244], payloadBytes[15]))).getSimState();
        }
        Object result = invokeFirstAvailable(context, methodNames, getSubscriptionIdForSlot(slot));
        try {
            return Integer.parseInt(result.toString());
        } catch (NumberFormatException unused) {
            throw new SimApiNotFoundException(decodeString(decodeOffset | 16, 352, decodeOffset | 50) + slot);
        }
    }

    /**
     * Valid slots run from 0 to simCount - 1; with a count of 2, slots 0 and 1 pass, while -1 and
     * 2 fail.
     */
    private boolean isValidSlot(int slot) {
        return slot >= 0 && slot < getSimCount();
    }

    /**
     * Slot 0 uses the public getDeviceId. Other slots pass the slot number itself, not a
     * subscription id, to the imeiMethodNames candidates.
     */
    private String getDeviceIdForSlot(int slot) throws SimApiNotFoundException {
        TelephonyManager telephonyManager = (TelephonyManager) this.appContext.getSystemService(decodeString(-payloadBytes[271], payloadBytes[244], payloadBytes[15]));
        if (slot == 0) {
            return telephonyManager.getDeviceId();
        }
        return invokeForString(this.appContext, imeiMethodNames, slot);
    }

    /**
     * Turns the first working call's result into text, passing null through so that detectSimCount
     * can treat a missing id as the end of the slots.
     */
    private String invokeForString(Context context, String[] methodNames, int argument) throws SimApiNotFoundException {
        Object result = invokeFirstAvailable(context, methodNames, argument);
        if (result != null) {
            return result.toString();
        }
        return null;
    }

    // Tries each hidden TelephonyManager method name with an int, then a long parameter; the first call that works wins.
    private Object invokeFirstAvailable(Context context, String[] methodNames, int argument) throws SimApiNotFoundException {
        if (this.telephonyClass != null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(decodeString(-payloadBytes[271], payloadBytes[244], payloadBytes[15]));
            for (String methodName : methodNames) {
                try {
                    try {
                        // getDeclaredMethod searches only the runtime class itself, not its
                        // superclasses.
                        Method declaredMethod = this.telephonyClass.getDeclaredMethod(methodName, Integer.TYPE);
                        // setAccessible allows non-public methods to be called; a static target
                        // ignores the telephonyManager receiver.
                        declaredMethod.setAccessible(true);
                        return declaredMethod.invoke(telephonyManager, argument);
                    } catch (NoSuchMethodException unused) {
                        Method declaredMethod2 = this.telephonyClass.getDeclaredMethod(methodName, Long.TYPE);
                        declaredMethod2.setAccessible(true);
                        // Method.invoke widens the boxed int argument to the long parameter, so
                        // the same value serves both signatures.
                        return declaredMethod2.invoke(telephonyManager, argument);
                    }
                } catch (Exception unused2) {
                }
            }
            // Reached only when every name has failed; its message differs from the one thrown
            // when telephonyClass is null.
            throw new SimApiNotFoundException(decodeString(payloadBytes[9], 210, payloadBytes[481]));
        }
        throw new SimApiNotFoundException(decodeString(payloadBytes[124], 226, payloadBytes[270]));
    }

    /**
     * Slot 0 uses the public getSubscriberId. Other slots need an active subscription, which
     * getSubscriptionIdForSlot signals with any value other than Integer.MIN_VALUE. Below API
     * level 22 that value is the slot itself, so the check always passes there.
     */
    private String getSubscriberIdForSlot(int slot) throws SimApiNotFoundException {
        if (slot == 0) {
            return ((TelephonyManager) this.appContext.getSystemService(decodeString(-payloadBytes[271], payloadBytes[244], payloadBytes[15]))).getSubscriberId();
        }
        int subscriptionIdForSlot = getSubscriptionIdForSlot(slot);
        if (subscriptionIdForSlot != Integer.MIN_VALUE) {
            try {
                return (String) invokeFirstAvailable(this.appContext, subscriberIdMethodNames, subscriptionIdForSlot);
            } catch (SimApiNotFoundException unused) {
                // If no candidate name works, the card-id route is tried with the slot turned into
                // a DuosSimCardId, which accepts only slots 0 and 1.
                return getSubscriberIdByCardId(DuosSimCardId.fromSlotId(slot));
            }
        } else {
            // Thrown when the slot has no active subscription.
            throw new SimApiNotFoundException(decodeString(payloadBytes[41], -payloadBytes[49], -payloadBytes[469]));
        }
    }

    /**
     * Loads a class by a decoded name and turns the card code into an instance of it through a
     * static String-taking method. That instance goes to a static method of telephonyClass that
     * returns a TelephonyManager, whose subscriber id is then read. Any exception along the way,
     * including a null telephonyClass, becomes SimApiNotFoundException without a cause.
     */
    private String getSubscriberIdByCardId(DuosSimCardId cardId) throws SimApiNotFoundException {
        try {
            Class cls = Class.forName(decodeString(payloadBytes[6], payloadBytes[6] | 430, payloadBytes[50]));
            Object cardArgument = cls.getDeclaredMethod(decodeString(payloadBytes[48], decodeOffset | 290, payloadBytes[6]), String.class).invoke(null, cardId.getCode());
            return ((TelephonyManager) this.telephonyClass.getDeclaredMethod(decodeString(decodeOffset | 42, 282, payloadBytes[3]), cls).invoke(null, cardArgument)).getSubscriberId();
        } catch (Exception unused) {
            throw new SimApiNotFoundException(decodeString(payloadBytes[16], payloadBytes[16] | 101, -payloadBytes[271]));
        }
    }

    @SuppressLint({"NewApi"})
    private int getSubscriptionIdForSlot(int slot) {
        if (Build.VERSION.SDK_INT < 22) {
            return slot;
        }
        SubscriptionInfo subscriptionInfo = SubscriptionManager.from(this.appContext).getActiveSubscriptionInfoForSimSlotIndex(slot);
        if (subscriptionInfo != null) {
            return subscriptionInfo.getSubscriptionId();
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Slot 0 asks the public isNetworkRoaming, and other slots call the first working roaming name
     * with the subscription id. Both paths go through text, and Boolean.parseBoolean treats only
     * "true", in any letter case, as true.
     */
    private boolean isRoamingForSlot(int slot) throws SimApiNotFoundException {
        String roaming;
        if (slot != 0) {
            roaming = invokeFirstAvailable(this.appContext, roamingMethodNames, getSubscriptionIdForSlot(slot)).toString();
        } else {
            roaming = String.valueOf(((TelephonyManager) this.appContext.getSystemService(decodeString(-payloadBytes[271], payloadBytes[244], payloadBytes[15]))).isNetworkRoaming());
        }
        return Boolean.parseBoolean(roaming);
    }

    // Without a dual-SIM API, counts slots until the device id is missing or repeats.
    private int detectSimCount() {
        String previousDeviceId = null;
        int count = 0;
        try {
            // A working probe sets the count to 2 when it returns true and to 1 when it
            // returns false. Slot counting happens only when the probe throws.
            if (isDualSimEnabled(this.appContext)) {
                count = 2;
            } else {
                count = 1;
            }
        } catch (SimApiNotFoundException unused) {
            try {
                int slot = 0;
                do {
                    // Example: ids "A", "B", "B" for slots 0, 1 and 2 give a count of 2, since
                    // slot 2 repeats slot 1. A null id for slot 0 gives 0.
                    String deviceIdForSlot = getDeviceIdForSlot(slot);
                    if (deviceIdForSlot == null || deviceIdForSlot.equals(previousDeviceId)) {
                        return count;
                    }
                    count++;
                    slot++;
                    previousDeviceId = deviceIdForSlot;
                } while (slot < 10);
            } catch (SimApiNotFoundException unused2) {
            }
        }
        return count;
    }

    /**
     * Calls a no-argument declared method with a null receiver, which only works if that method is
     * static and returns a Boolean. Any failure, including a null telephonyClass or a null result
     * being unboxed, becomes SimApiNotFoundException with the cause attached. That exception sends
     * detectSimCount to slot counting.
     */
    private boolean isDualSimEnabled(Context context) throws SimApiNotFoundException {
        try {
            Method declaredMethod = this.telephonyClass.getDeclaredMethod(decodeString(44, payloadBytes[102], payloadBytes[18]));
            declaredMethod.setAccessible(true);
            return (Boolean) declaredMethod.invoke(null);
        } catch (Exception e) {
            throw new SimApiNotFoundException(decodeString(44, payloadBytes[102], payloadBytes[18]), e);
        }
    }

    // Rebuilds a string from the difference-encoded payloadBytes table.
    private static String decodeString(int i, int i2, int i3) {
        byte[] bArr = payloadBytes;
        // Reading starts at i2 + 5, because index is advanced before each lookup. The output has
        // 53 - i bytes, so i must be 52 or less for the first write to fit.
        int index = i2 + 4;
        int last = 53 - i - 1;
        byte[] bArr2 = new byte[53 - i];
        // The first output byte is 118 - i3. Each later byte is the previous value minus the table
        // byte minus 1, so a table byte of -3 raises the value by 2.
        int value = 118 - i3;
        if (bArr == null) {
            value = last - index - 1;
        }
        int pos = -1;
        while (true) {
            pos++;
            bArr2[pos] = (byte) value;
            index++;
            if (pos == last) {
                // The hibyte constructor with 0 makes each byte one char from 0 to 255, and intern
                // returns the pooled instance.
                return new String(bArr2, 0).intern();
            }
            value = value + -bArr[index] - 1;
        }
    }

    /**
     * The card ids of the vendor dual-SIM API, one for each slot; the code is the slot number.
     */
    enum DuosSimCardId {
        Slot0, Slot1;

        static DuosSimCardId fromSlotId(int slotId) {
            // values()[slotId] accepts only 0 or 1; any other id throws
            // ArrayIndexOutOfBoundsException.
            return values()[slotId];
        }

        String getCode() {
            return String.valueOf(ordinal());
        }
    }
}
