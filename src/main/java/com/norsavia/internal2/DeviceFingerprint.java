/*
 * Collects device identifiers and screen metrics from Android system services and packs them into
 * two property objects: FingerprintPersistentProperties, which holds the stable values plus a
 * digest of them, and FingerprintNotPersistentProperties, which holds locale, SDK level, Wi-Fi IP,
 * SIM serial, Android ID and cell identity. Location work is delegated to a LocationTracker built
 * over a GpsLocationProvider in the constructor, so requestLocation and cancelLocation only
 * forward to it. Service names, the digest algorithm and the format patterns are rebuilt at each
 * call by decodeFingerprintString from the static byte table at the end of the class.
 */
package com.norsavia.internal2;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.norsavia.fingerprint.CellIdentity;
import com.norsavia.fingerprint.FingerprintNotPersistentProperties;
import com.norsavia.fingerprint.FingerprintPersistentProperties;
import com.norsavia.fingerprint.LocationProviders;
import com.norsavia.fingerprint.LocationReceiver;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class DeviceFingerprint {
	/**
	 * Used for every system-service lookup and every resource read, so all getters depend on it
	 * staying valid.
	 */
	private final Context context;
	private final LocationTracker locationTracker;

	public DeviceFingerprint(Context context) {
		this.context = context;
		locationTracker = new LocationTracker(new GpsLocationProvider(context));
	}

	/**
	 * Each call reads every value afresh, and computeFingerprintHash reads the same five values a
	 * second time.
	 */
	public FingerprintPersistentProperties getPersistentProperties() {
		return new FingerprintPersistentProperties(getDeviceId2(),
						getUniqueId(), getDeviceModel(), getScreenDensity(),
						getScreenPixelCount(), computeFingerprintHash());
	}

	public FingerprintNotPersistentProperties getNotPersistentProperties() {
		return new FingerprintNotPersistentProperties(getLocale(),
						getSdkVersion(), getIpAddressString(),
						getSimSerialNumber2(), getAndroidId(), getCellIdentity());
	}

	public void requestLocation(LocationReceiver receiver,
					LocationProviders providers) {
		locationTracker.startUpdates(receiver, providers);
	}

	public void cancelLocation() {
		locationTracker.stopUpdates();
	}

	/**
	 * Formats the five stable values with a decoded pattern, digests the bytes and returns them
	 * Base64-encoded. If the algorithm is unavailable, getInstance throws before result is
	 * assigned, so the method returns null.
	 */
	public String computeFingerprintHash() {
		String result = null;
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance(decodeFingerprintString(fingerprintEncodedBytes[40], -fingerprintEncodedBytes[31], 40 | -fingerprintEncodedBytes[31]));
			result = String
					.format(Locale.ENGLISH, decodeFingerprintString(-fingerprintEncodedBytes[31], 32 | -fingerprintEncodedBytes[31], fingerprintEncodedBytes[0] - 1), getDeviceId2(),
							getUniqueId(), getDeviceModel(), getScreenDensity(),
							getScreenPixelCount());
			// The platform default charset is used, so a model name with non-ASCII characters can
			// hash differently on devices whose default charsets differ.
			digest.update(result.getBytes(Charset.defaultCharset()));
			result = StringUtils.toBase64(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * The same decoded service name is used here, in getCellIdentity and in getSimSerialNumber2,
	 * and the result is cast to TelephonyManager.
	 */
	private String getDeviceId2() {
		return ((TelephonyManager) context.getSystemService(decodeFingerprintString(fingerprintEncodedBytes[0], 18 | fingerprintEncodedBytes[0], fingerprintMask & 367))).getDeviceId();
	}

	public CellIdentity getCellIdentity() {
		return CellIdentity
				.newInstance((TelephonyManager) context.getSystemService(decodeFingerprintString(fingerprintEncodedBytes[0], 18 | fingerprintEncodedBytes[0], fingerprintMask & 367)));
	}

	/**
	 * Returns whatever DeviceIdUtils.getWifiMacAddress gives for this context.
	 */
	private String getUniqueId() {
		return DeviceIdUtils.getWifiMacAddress(context);
	}

	private String getAndroidId() {
		return Settings.Secure.getString(context.getContentResolver(), decodeFingerprintString(-fingerprintEncodedBytes[31], 9 | -fingerprintEncodedBytes[31], (9 | -fingerprintEncodedBytes[31]) << 2));
	}

	private String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * Product of horizontal and vertical dpi, truncated to int, for example 320.0 × 320.0 gives
	 * 102400, so this is not a dpi value itself.
	 */
	private int getScreenDensity() {
		return (int) (context.getResources().getDisplayMetrics().xdpi * context.getResources().getDisplayMetrics().ydpi);
	}

	/**
	 * Width times height, for example 1080 × 1920 gives 2073600; the product is the same in either
	 * orientation.
	 */
	private int getScreenPixelCount() {
		return context.getResources().getDisplayMetrics().widthPixels
				* context.getResources().getDisplayMetrics().heightPixels;
	}

	private String getLocale() {
		return Locale.getDefault().toString();
	}

	private String getSimSerialNumber2() {
		return ((TelephonyManager) context.getSystemService(decodeFingerprintString(fingerprintEncodedBytes[0], 18 | fingerprintEncodedBytes[0], fingerprintMask & 367))).getSimSerialNumber();
	}

	private String getIpAddressString() {
		WifiManager wifiManager = (WifiManager) context.getSystemService(decodeFingerprintString(fingerprintEncodedBytes[0] - 1, fingerprintEncodedBytes[0] - 1, 82 | fingerprintEncodedBytes[0] - 1));
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// getIpAddress packs the IPv4 address with the first octet in the low byte, so 0x0A01A8C0
		// yields 192, 168, 1, 10 in that argument order; masking after each shift keeps the top
		// octet unsigned.
		int ipAddress = wifiInfo.getIpAddress();
		return String.format(Locale.ENGLISH, decodeFingerprintString(fingerprintEncodedBytes[24], 29, fingerprintEncodedBytes[0] - 1), (ipAddress & 0x000000FF),
						((ipAddress >> 8) & 0xFF), ((ipAddress >> 16) & 0xFF),
						((ipAddress >> 24) & 0xFF));
	}

	private int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	// Rebuilds an obfuscated string by summing successive deltas from the encoded table.
	private static String decodeFingerprintString(int lengthSeed, int offsetSeed, int valueSeed)
	{
		// Output length is lengthSeed + 4, and the first byte is valueSeed + 37. Each later byte
		// adds table[index] to the previous one, with index starting at 42 − offsetSeed and
		// advancing once per byte. Bytes become chars with high byte 0, and the string is
		// interned.
		final byte[] table = fingerprintEncodedBytes;
		int index = 42 - offsetSeed;
		int position = 0;
		int lastIndex = lengthSeed + 4;
		int value = valueSeed + 37;
		byte[] output = new byte[lastIndex];
		lastIndex--;
		int previous = 0;
		int delta = 0;
		boolean emit;
		if (table == null) {
			previous = index;
			delta = lastIndex;
			emit = false;
		} else {
			emit = true;
		}
		while (true) {
			if (emit) {
				output[position] = (byte) value;
				if (position == lastIndex) {
					return new String(output, 0).intern();
				}
				previous = value;
				position++;
				delta = table[index];
				emit = false;
				continue;
			}
			value = previous + delta;
			index++;
			emit = true;
		}
	}

	/**
	 * Serves as the delta table and also as a source of seed arguments at the call sites, so
	 * changing any entry can alter several decoded strings at once.
	 */
	private static final byte[] fingerprintEncodedBytes = {1, 9, -47, 80, 78, -78, 78, -78, 78, -78, 63, -63, 63, 63,
			-54, -9, 63, -54, -9, 63, -54, -9, 63, -8, 7, -1, -9, 13, -10, 14, -3, -6, -5, -5, 10, -5, -11, -7, -20, 5,
			3, 1, -14, -3, 3};
	/**
	 * Read only as fingerprintMask & 367 when forming decoder arguments.
	 */
	private static int fingerprintMask = 147 + 72;
}
