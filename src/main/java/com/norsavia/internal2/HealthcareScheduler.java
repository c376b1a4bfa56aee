/*
 * Schedules a repeating healthcare alarm through AlarmReceiver and decides, from timestamps and a
 * flag held in a SettingsAccessor, whether to send a HealthcareReportManager report. The lazily
 * created singleton checks that the receiver is declared, then schedules the alarm when the last
 * recorded time is older than the licence update window, then runs checkHealthState. After each
 * check, reportState writes timestamps, sets the flag when asked and calls reset. startHealthcare
 * does nothing but log unless SdkCore is initialized.
 */
package com.norsavia.internal2;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.dorrarex.components.healthcare.HealthcareReportManager;
import com.norsavia.AlarmReceiver;

public final class HealthcareScheduler {
	private static final String logTag = HealthcareScheduler.class.getSimpleName();
	private static volatile HealthcareScheduler instance;
	private final long reportIntervalMillis;

	/**
	 * The start time is ten minutes after now, and the same 600000 ms value is passed as the next
	 * argument.
	 */
	private static void scheduleAlarm(Context context) {
		Intent intent = AlarmReceiver.getIntentAlarmHealthcare(context);
		AlarmReceiver.scheduleHealthcareAlarm(context,
				System.currentTimeMillis() + 600000L,
				600000L, intent);
	}

	/**
	 * Returns false after logging if the SDK core is not initialized. Otherwise it records state
	 * on the ServiceStateHolder instance without touching the flag; it neither creates the
	 * scheduler nor schedules an alarm.
	 */
	public static boolean startHealthcare(Context context) {
		if (!SdkCore.getInstance().isInitialized()) {
			DebugLog2.logFormatted(logTag, decodeHealthcareString(healthcareEncodedBytes[19], healthcareEncodedBytes[19], healthcareEncodedBytes[16]).intern());
			return false;
		}
		HealthcareScheduler.reportState(ServiceStateHolder.getInstance(), false);
		return true;
	}

	/**
	 * Passes elapsed realtime and then wall-clock time to setLongJ, sets flag C only when asked,
	 * and always ends with reset().
	 */
	private static void reportState(SettingsAccessor sa, boolean isPreviousReportFinished) {
		sa.setLongJ(android.os.SystemClock.elapsedRealtime());
		sa.setLongJ(System.currentTimeMillis());

		if (isPreviousReportFinished) {
			sa.setFlagC(true);
		}

		sa.reset();
	}

	/**
	 * Uses double-checked locking on the volatile field. The first successful caller's context and
	 * accessor are used, and later arguments are ignored; if the constructor throws, instance
	 * stays null and the next call tries again.
	 */
	public static HealthcareScheduler getInstance(Context context, SettingsAccessor sa) {
		HealthcareScheduler healthcareScheduler = instance;
		if (healthcareScheduler == null) {
			synchronized (HealthcareScheduler.class) {
				healthcareScheduler = instance;
				if (healthcareScheduler == null) {
					healthcareScheduler = new HealthcareScheduler(context, sa);
					instance = healthcareScheduler;
				}
			}
		}
		return healthcareScheduler;
	}

	private HealthcareScheduler(Context context, SettingsAccessor sa) {
		// Fails fast with the receiver's class name plus a decoded suffix when ComponentVerifier
		// does not find AlarmReceiver.
		if (!ComponentVerifier.hasReceiver(context, AlarmReceiver.class)) {
			throw new RuntimeException(new StringBuilder().append(AlarmReceiver.class.getName()).append(decodeHealthcareString(healthcareEncodedBytes[16], healthcareEncodedBytes[16], healthcareEncodedBytes[19]).intern()).toString());
		}
		long currentTimeMillis = System.currentTimeMillis();
		long lastTimeUpdateDetectorsReported = sa.getLongN();

		// For example, now 1,000,000, last 400,000 and window 500,000 give a delta of 600,000,
		// which exceeds the window, so the alarm is scheduled.
		long timeDeltaMillis = currentTimeMillis - lastTimeUpdateDetectorsReported;
		// Must be assigned before checkHealthState runs, because that method reads it.
		reportIntervalMillis = LicenseManager2.getInstance().getUpdateWindow();

		if (timeDeltaMillis > reportIntervalMillis)
			scheduleAlarm(context);

		checkHealthState(sa);
	}

	private void checkHealthState(SettingsAccessor sa) {
		long shouldElapsedRealtime = android.os.SystemClock.elapsedRealtime();
		long shouldCurrentTimeMillis = System.currentTimeMillis();
		boolean isInactivePreviousReport = sa.isFlagC();
		if (isInactivePreviousReport) {
			// Sends only if the device has been up more than ten minutes, at least fifteen minutes
			// (900000 ms) have passed since getLongK, and more than both the window and five days
			// (432000000 ms) have passed since getLongN. The send time is then stored with
			// setLongL.
			if (shouldElapsedRealtime > 600000L
					&& shouldCurrentTimeMillis - sa.getLongK() >= 900000L
					&& shouldCurrentTimeMillis - sa.getLongN() > reportIntervalMillis
					&& shouldCurrentTimeMillis - sa.getLongN() > 432000000L) {
				HealthcareReportManager reportManager = new HealthcareReportManager();
				reportManager.sendReport();
				sa.setLongL(shouldCurrentTimeMillis);
			}
			reportState(sa, false);
		} else {
			// With the flag unset, this pass only sets it through reportState, and no report is
			// sent.
			reportState(sa, true);
		}
	}

	// Rebuilds an obfuscated string by adding successive deltas (plus one) from the encoded table.
	private static String decodeHealthcareString(int valueSeed, int offsetSeed, int lengthSeed)
	{
		// The first byte is 67 − 35 × valueSeed, the output length is 35 × lengthSeed + 44
		// (lengthSeed 0 gives 44 bytes), and index starts at 46 − 43 × offsetSeed. Index is
		// advanced before each read, and each later byte is previous + table[index] + 1.
		final byte[] table = healthcareEncodedBytes;
		int value = 67 - 35 * valueSeed;
		int position = 0;
		int index = 46 - 43 * offsetSeed;
		int lastIndex = 35 * lengthSeed;
		lastIndex += 44;
		byte[] output = new byte[lastIndex];
		lastIndex--;
		int previous = 0;
		int delta = 0;
		boolean emit;
		if (table == null) {
			previous = value;
			delta = index;
			emit = false;
		} else {
			emit = true;
		}
		while (true) {
			if (emit) {
				output[position] = (byte) value;
				index++;
				if (position++ == lastIndex) {
					return new String(output, 0);
				}
				previous = value;
				delta = table[index];
				emit = false;
				continue;
			}
			value = previous + delta + 1;
			emit = true;
		}
	}

	private static final byte[] healthcareEncodedBytes = {49, 24, -54, -40, 82, -12, 6, 5, -10, -9, -69, 65, 2, -70,
			81, -14, 1, 1, 9, 0, -16, 12, -14, -2, -69, 72, 4, -79, 32, 44, -11, 13, -4, -7, -6, -24, 19, 12, -6, -4,
			-2, 13, 0, -71, 73, -12, -2, 29, 12, -72, 76, -85, 79, 1, -4, -13, 1, 13, -1, -84, 64, 10, -12, 16, -6, -78,
			65, 2, -3, -3, 19, -3, -15, -70, 72, 4, -6, 10, -12, -9, 10, -4, 16, -26, 18, -12, 5, -2, -79, 72, 9, -84,
			77, 0, 4, -85, 66, 11, -3, 2, -5, -8, 14, -16, -2, -57, -13, 86, -15, 2, -1, -77, 79, 1, -4, -13, 1, 13, -1,
			-84, 75, -12, 18, -16, 12};
	private static int healthcareMask = 22 + 150;
}
