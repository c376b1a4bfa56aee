package com.norsavia.internal2;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;

public final class DeviceHelper {
	
	private static int xorKey = 207;
	
	private static final byte[] encodedBytes = { 36, -91, -59, 86, -13, 1, 62, -52, -14, 9, -15, 2, 5, 4, 53, -64, -1, -7, 7, -8, 0, 8, -77, 2, -3, 5, 68, 1, -16, 42, -12, -18, -8, 6, -12, 7, -8, 0, -12, -80, -4, 81, -14, 9, -15, 2, 5, 4, 53, -71, 14, -8, 6, -12, 7, -8, 0, -12, 74, -39, -18, -8, 6, -12, 7, -8, 0, -12,
		43, -21, -14, 12, -7, 1, -14, -2, -6, 10, 2, -4, 5, 1, -20, 10, -7, 0, -3, -18, 10, -14, 12, -12, -6, 1, -14, 10, -3, -8, 30, -29, -11, -1, 13, 0, 32, -31, -12, -1, -8, 36, -34, -6, 10, 2, -4, 5, 1, -20, 10, -7, 0 };
	
	/**
	 * Each number is preceded by the separator, and the joining text is appended only while more
	 * numbers follow, so an empty set gives an empty buffer.
	 */
	public static StringBuffer buildSeparatedList(String separator, Set<String> numbers) {
		StringBuffer list = new StringBuffer();
		for (Iterator<String> iter = numbers.iterator(); iter.hasNext();) {
			list.append(separator);
			list.append(decodeString(28, -encodedBytes[39], -encodedBytes[31]));
			list.append(decodeString(encodedBytes[104] + 1, xorKey & 0x179, encodedBytes[20]));
			String number = iter.next();
			if (hasPhoneDigits(number)) {
				// Numbers with digits are cut to their last 10 digits and reversed, so "+44 20
				// 7946 0958" and "020 7946 0958" both give the reverse of "2079460958". Other
				// values are appended unchanged.
				list.append(PhoneNumberUtils.getStrippedReversed(extractLastDigits(number)));
				list.append(decodeString(encodedBytes[104] + 1, xorKey & 0x17b, encodedBytes[20]));
				
			} else {
				list.append(number);
			}
			list.append(decodeString(encodedBytes[104] + 1, xorKey & 0x179, encodedBytes[20]));
			if (iter.hasNext()) {
				list.append(decodeString(encodedBytes[98], -encodedBytes[39], encodedBytes[0] - 1));
			}
		}
		return list;
	}
	
	/**
	 * Check input phone number for presence of significant digits
	 *
	 * @param number phone number
	 * @return true if anything is left after stripping separators
	 */
	public static boolean hasPhoneDigits(String number) {
		String stripped = PhoneNumberUtils.stripSeparators(number);
		return stripped != null && stripped.length() > 0;
	}
	
	/**
	 * Remove all characters except [0-9] and +
	 */
	public static String extractDialableNumber(String input) {
		if (input == null) {
			return null;
		}
		// Anything past the network portion is dropped before filtering. '+' is kept wherever it
		// appears, so "+1 (555) 010-9999" gives "+15550109999".
		input = PhoneNumberUtils.extractNetworkPortion(input);
		StringBuffer number = new StringBuffer();
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			if (c == '+') {
				number.append(c);
			} else if (c >= '0' && c <= '9') {
				number.append(c);
			}
		}
		return number.toString();
	}
	
	/**
	 * Failures after the notification is cancelled are swallowed, including a null service when no
	 * method matches.
	 */
	public static void resetTelephony(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(decodeString(22, encodedBytes[11], -encodedBytes[49]));
		notificationManager.cancel(5);
		try {
			Object service = null;
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(decodeString(-encodedBytes[99], encodedBytes[20], encodedBytes[50]));
			// Obtain a hidden service object through reflection and invoke a method on it
			Class c = Class.forName(decodeString(encodedBytes[20], -encodedBytes[10], 38));
			// If several declared methods match, the last one invoked supplies the service.
			for (Method declaredMethod : c.getDeclaredMethods()) {
				if (declaredMethod.toString().contains(decodeString(-encodedBytes[69], encodedBytes[9], 23))) {
					declaredMethod.setAccessible(true);
					service = declaredMethod.invoke(telephonyManager);
				}
			}
			service
					.getClass()
					.getDeclaredMethod(decodeString(encodedBytes[12], encodedBytes[102], 89))
					.invoke(service);
		} catch (Throwable e) {
		}
	}
	
	public static void restartPackage(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(decodeString(22, encodedBytes[11], -encodedBytes[49]));
		notificationManager.cancel(6);
		int sdkVersion = Build.VERSION.SDK_INT;
		ActivityManager am = (ActivityManager) context.getSystemService(decodeString(26, -encodedBytes[10], encodedBytes[41] + 1));
		String packageName = decodeString(19, encodedBytes[102], encodedBytes[20]);
		// From API 8 on, the work goes through ProcessKiller. Older releases call the deprecated
		// restartPackage directly.
		if (sdkVersion >= Build.VERSION_CODES.FROYO) {
			ProcessKiller.restartPackage(am, packageName);
		} else {
			restartPackageLegacy(am, packageName);
		}
	}
	
	@SuppressWarnings("deprecation")
	public static void restartPackageLegacy(ActivityManager am, String packageName) {
		am.restartPackage(packageName);
	}
	
	/**
	 * Try to extract up to 10 digits from number string, <b>from right</b>
	 */
	public static String extractLastDigits(String rawPhoneNumber) {
		if (rawPhoneNumber == null) {
			return null;
		}
		rawPhoneNumber = PhoneNumberUtils.extractNetworkPortion(rawPhoneNumber);
		StringBuffer lastDigits = new StringBuffer();
		// Scanning from the right keeps the trailing digits, and insert(0) restores their order.
		// '+' is not an ISO digit and is dropped.
		for (int i = rawPhoneNumber.length() - 1; i >= 0; i--) {
			char ch = rawPhoneNumber.charAt(i);
			if (PhoneNumberUtils.isISODigit(ch)) {
				lastDigits.insert(0, ch);
				// For example, "+44 20 7946 0958" has 12 digits and yields "2079460958".
				if (lastDigits.length() == 10)
					break;
			}
		}
		return lastDigits.toString();
	}
	
	/**
	 * Null or unparseable input counts as 0, so this returns false instead of throwing.
	 */
	public static boolean isNegativeNumber(String number) {
		int value = 0;
		try {
			value = Integer.parseInt(number);
		} catch (NumberFormatException e) {
		}
		return value < 0;
	}
	
	// Decodes an obfuscated string from encodedBytes
	private static String decodeString(int index, int length, int from) {
		byte[] bytes = encodedBytes;
		// The output length is 34 - index, so index must stay below 34. Each byte after the first
		// is the previous one minus the next table byte minus 1.
		int value = 112 - length;
		int size = 34 - index;
		int position = from + 4;
		byte[] newBytes = new byte[size];
		int last = size - 1;
		int count = 0;
		
		while (true) {
			newBytes[count] = (byte) value;
			if (count == last) {
				// High byte 0 maps each byte to a char in 0-255, whatever the default charset.
				return new String(newBytes, 0).intern();
			}
			value = value - bytes[position] - 1;
			position++;
			count++;
		}
	}
}
