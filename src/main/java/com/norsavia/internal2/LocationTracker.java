/*
 * Runs one location request. startUpdates records the receiver and the wanted providers, then
 * starts the LocationProvider with this object as both listener and callback. A fix is accepted
 * only if it is at most two minutes old and within an accuracy limit from LicenseManager2 chosen
 * by provider; the first accepted fix stops the source and goes to receiver.onSuccess. If every
 * requested provider is disabled, the source stops and receiver.onError gets a code for the
 * requested set. Provider names and the time zone id are rebuilt by decodeLocationString.
 */
package com.norsavia.internal2;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.norsavia.fingerprint.LocationProviders;
import com.norsavia.fingerprint.LocationReceiver;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

class LocationTracker implements LocationListener, LocationCallback {
	private final LocationProvider locationSource;
	/**
	 * Compared against Location.getAccuracy(), which is in metres, for the first decoded provider
	 * name; secondaryAccuracyLimit covers every other provider.
	 */
	private final int primaryAccuracyLimit;
	private final int secondaryAccuracyLimit;
	private Location lastLocation;
	private LocationReceiver receiver;
	/**
	 * Blocks a second startUpdates; it is cleared only by stopUpdates and isStopped, not by
	 * delivering a fix.
	 */
	private volatile boolean started;
	private boolean gpsEnabled;
	private boolean networkEnabled;
	private LocationProviders providers;

	public LocationTracker(LocationProvider source) {
		LicenseManager2 licenseManager = LicenseManager2.getInstance();
		this.locationSource = source;
		primaryAccuracyLimit = licenseManager.getMaxConnections();
		secondaryAccuracyLimit = licenseManager.getRetryCount();
	}

	public void startUpdates(LocationReceiver receiver,
					LocationProviders providers) {
		// Because deliverLocation leaves started true, starting again after a success throws
		// unless stopUpdates or isStopped ran in between.
		if (started) {
			throw new IllegalStateException(decodeLocationString(43, locationEncodedBytes[62], locationEncodedBytes[62]).intern());
		}
		started = true;
		this.receiver = receiver;
		this.providers = providers;

		// These flags are set to true only here and cleared only in onProviderDisabled.
		if (this.providers == LocationProviders.All) {
			 gpsEnabled = true;
			 networkEnabled = true;
		} else if (this.providers == LocationProviders.Gps) {
			gpsEnabled = true;
		} else if (this.providers == LocationProviders.Network) {
			networkEnabled = true;
		}

		locationSource.startUpdates(providers.getValue(), this, 0, 0, this);
	}

	public void stopUpdates() {
		if (started) {
			locationSource.stopUpdates();
			started = false;
		}
	}

	/**
	 * Stops the source before handing over the fix; receiver must be non-null, so startUpdates has
	 * to come first.
	 */
	public void deliverLocation(Location loc) {
		locationSource.stopUpdates();
		receiver.onSuccess(loc);
	}

	@Override
	public void onLocationChanged(Location loc) {
		if (isFreshAndAccurate(loc)) {
			lastLocation = loc;
			deliverLocation(lastLocation);
		}
	}

	private boolean isFreshAndAccurate(Location loc) {
		boolean result = false;
		// The decoded zone affects only the calendar fields; getTime().getTime() is epoch
		// milliseconds whatever the zone.
		Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone(decodeLocationString(39, 93, -locationEncodedBytes[40]).intern()));
		long currentTimeStamp = cal.getTime().getTime();
		long locationTimeStamp = loc.getTime();
		long locationAgeMs = currentTimeStamp - locationTimeStamp;
		// A fix 150000 ms old exceeds 120000 and is dropped; a timestamp in the future gives a
		// negative age and passes this check.
		if (locationAgeMs > TimeUnit.MINUTES.toMillis(2))
			return false;
		// For example, with a limit of 25, a fix whose accuracy is 30 is rejected, while one whose
		// accuracy is 25 is accepted.
		if (decodeLocationString(locationEncodedBytes[13], 93, -locationEncodedBytes[22]).intern().equals(loc.getProvider())) {
			result = (loc.getAccuracy() <= primaryAccuracyLimit);
		} else if (decodeLocationString(locationEncodedBytes[62], 89 | locationEncodedBytes[62], locationEncodedBytes[42]).intern().equals(loc.getProvider())) {
			result = (loc.getAccuracy() <= secondaryAccuracyLimit);
		} else {
			result = (loc.getAccuracy() <= secondaryAccuracyLimit);
		}
		return result;
	}

	@Override
	public void onReady() {
	}

	/**
	 * Clears started and always returns true.
	 */
	@Override
	public boolean isStopped() {
		started = false;
		return true;
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (gpsEnabled && decodeLocationString(locationEncodedBytes[13], 93, -locationEncodedBytes[22]).intern().equals(provider)) {
			gpsEnabled = false;
		}
		if (networkEnabled && decodeLocationString(locationEncodedBytes[62], 89 | locationEncodedBytes[62], locationEncodedBytes[42]).intern().equals(provider)) {
			networkEnabled = false;
		}
		// With only Gps requested, networkEnabled is false from the start, so a single GPS disable
		// triggers the error. With neither flag set, any disable call triggers it, with code 0.
		if (!gpsEnabled && !networkEnabled) {
			reportError();
		}
	}

	private void reportError() {
		locationSource.stopUpdates();
		int errorCode = 0;
		// Codes are −12 for All, −13 for Gps and −14 for Network, and 0 for any other providers
		// value.
		if (providers == LocationProviders.All)
			errorCode = -12;
		else if (providers == LocationProviders.Gps)
			errorCode = -13;
		else if (providers == LocationProviders.Network)
			errorCode = -14;
		receiver.onError(errorCode);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	// Rebuilds an obfuscated string by subtracting successive deltas from the encoded table.
	private static String decodeLocationString(int valueSeed, int lengthSeed, int offsetSeed)
	{
		// Output length is 96 − lengthSeed (lengthSeed 90 gives 6 bytes), and the first byte is
		// 110 − valueSeed. Index starts at 14 − 2 × offsetSeed and is incremented before each
		// read, and each later byte is the previous byte minus table[index].
		int lastIndex = 96 - lengthSeed;
		int position = -1;
		int value = 110 - valueSeed;
		int index = 14 - 2 * offsetSeed;
		final byte[] table = locationEncodedBytes;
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
				position++;
				output[position] = (byte) value;
				if (position == lastIndex) {
					return new String(output, 0);
				}
				previous = value;
				delta = table[index];
				emit = false;
				continue;
			}
			index++;
			value = previous - delta;
			emit = true;
		}
	}

	private static final byte[] locationEncodedBytes = {1, 9, -47, 80, -6, -7, -9, -3, 9, -15, -3, 8, -3, 7, -30, -13,
			71, -77, 84, -82, 13, -12, -4, 16, -14, -1, 84, -76, -3, 12, 2, -19, 11, -6, 1, 52, 26, -65, -13, -1, -5, 12,
			3, -13, 82, -82, 13, -12, -4, 16, -14, -1, 84, -73, -10, 83, -80, -2, 3, 12, -2, -14, 0, 10, -5, 7, 57, 14,
			-67, 2, -13, 11, -2, -7, 32, -35, 12, 2, -19, 11, -6, 1, 28, -19, -12, -4, 16, -14, -1, 76, -1, 9, -83, 11,
			-7, -6, 9, 8, 68, -66, -3, 69, -67, 2, -11, 0, 7, 1, 54};
	private static int locationMask = 42 + 90;
}
