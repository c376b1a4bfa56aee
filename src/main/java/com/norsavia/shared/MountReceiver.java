/*
 * Keeps one lazily created instance that owns a MountBroadcastReceiver built with itself. The
 * first setAppContext registers that receiver for two intent filters and feeds it any sticky
 * intent the first registration returns. Adding and removing listeners is passed straight to the
 * receiver, and finalize unregisters it.
 */
package com.norsavia.shared;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.dorrarex.components.utils.annotations.NotObfuscated;
import com.norsavia.internal2.MountBroadcastReceiver;

/**
 * Singleton that receives storage mount broadcasts and dispatches them
 * to the registered {@link MountListener}s.
 */
@NotObfuscated
public final class MountReceiver {

	private final MountBroadcastReceiver receiver = new MountBroadcastReceiver(this, null);
	/**
	 * Set once and never cleared: later setAppContext calls are ignored, and the context is kept
	 * as passed, so a short-lived one stays referenced by the singleton.
	 */
	private Context appContext;

	private MountReceiver() {
	}

	public static synchronized MountReceiver getInstance() {
		if (instance == null) {
			instance = new MountReceiver();
		}
		return instance;
	}

	/**
	 * A null context throws NullPointerException at registerReceiver but leaves appContext null,
	 * so a later call can still register.
	 */
	public synchronized void setAppContext(Context context) {
		if (appContext == null) {
			appContext = context;
			IntentFilter filter = new IntentFilter(decodeString(keyBytes[8], -keyBytes[21], -keyBytes[8]));
			filter.addAction(decodeString(magic & 0x14e, keyBytes[9], -keyBytes[8]));
			filter.addAction(decodeString(106, keyBytes[23], -keyBytes[8]));
			filter.addAction(decodeString(keyBytes[30] - 1, keyBytes[23], -keyBytes[8]));
			filter.addDataScheme(decodeString(keyBytes[70 + 33] - 1, keyBytes[30], keyBytes[9]));
			filter.addDataAuthority(decodeString(keyBytes[30] - 1, keyBytes[30] - 1 + 4, keyBytes[72 + 36]), null);
			// Pattern type 0 is PatternMatcher.PATTERN_LITERAL, so only the exact external storage
			// path matches.
			filter.addDataPath(Environment.getExternalStorageDirectory().getAbsolutePath(), 0);
			final Intent lastIntent = appContext.registerReceiver(receiver, filter);

			// A separate filter lets this action match without the scheme, authority and path the
			// first filter requires; its sticky return value is not replayed.
			IntentFilter filterSecond = new IntentFilter(decodeString(140, keyBytes[36], -keyBytes[8]));
			appContext.registerReceiver(receiver, filterSecond);
			// Replayed after both registrations, handing the receiver the last broadcast that
			// matched the first filter.
			if (lastIntent != null) {
				receiver.handleIntent(lastIntent);
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			if (appContext != null) {
				// One unregisterReceiver call removes the receiver from both filters.
				appContext.unregisterReceiver(receiver);
			}
		} finally {
			super.finalize();
		}
	}

	/**
	 * Register listener.
	 *
	 * @param listener
	 *            the listener
	 */
	public void registerListener(MountListener listener) {
		// Works before setAppContext because the receiver exists from construction; this class
		// registers it for broadcasts only in setAppContext.
		receiver.addListener(listener);
	}

	/**
	 * Unregister listener.
	 *
	 * @param listener
	 *            the listener
	 */
	public void unregisterListener(MountListener listener) {
		receiver.removeListener(listener);
	}

	private static MountReceiver instance;

	private static int magic = 245;
	private static final byte[] keyBytes = new byte[] { 71, 75, -103, -43, 18, -5, 19, 2, -1, 0, -49, 64, 10, 11, -10, 14, 11, -65, 56, 7, 22, -6, 11, 4, -59, 36, -3, 4, 10, -3, 35, -21, 10, 0, 3, 22, 8, 8, -2, 18, -5, 19, 2, -1, 0, -49, 64, 10, 11, -10, 14, 11, -65, 56, 7, 22, -6, 11, 4, -59, 36, -3, 4, 10, -3, 35, -13, 7, 11, -2, 11, -10, 4, 18, -5, 19, 2, -1, 0, -49, 64, 10, 11, -10, 14, 11, -65, 56, 7, 22, -6, 11, 4, -59, 36, -3, 4, 10, -3, 35, -24, 4, 8, 32, -8, -8, 13, 7, 12, -16, 16, 18, -5, 19, 2, -1, 0, -49, 64, 10, 11, -10, 14, 11, -65, 56, 7, 22, -6, 11, 4, -59, 36, -3, 4, 10, -3, 35, -8, -8, 13, 7, 12, -12, 4, 18, -5, 19, 2, -1, 0, -49, 64, 10, 11, -10, 14, 11, -65, 56, 7, 22, -6, 11, 4, -59, 42, -11, 20, -8, 5, 14, 22, -11, 4 };

	// Decodes an obfuscated string from the encoded table.
	private static String decodeString(int indexSeed, int lengthSeed, int valueSeed) {
		// Returns 39 - lengthSeed bytes: the first is 102 - 5 * valueSeed, and each next byte k is
		// byte k-1 plus keyBytes[indexSeed + 4 + k] minus 5, with the index advancing before each
		// read. For example, lengthSeed 30 gives 9 bytes. The result is interned.
		int position = 0;
		int length = 39 - lengthSeed;
		int index = indexSeed + 4;
		byte[] source = MountReceiver.keyBytes;
		int value = 102 - 5 * valueSeed;
		byte[] result = new byte[length];
		length--;
		int previous = 0;
		int delta = 0;
		boolean store;
		if (source == null) {
			previous = value;
			delta = length;
			store = false;
		} else {
			store = true;
		}
		while(true) {
			if(store) {
				result[position] = ((byte)value);
				index++;
				if(position == length) {
					return new String(result, 0).intern();
				}

				position++;
				previous = value;
				delta = source[index];
				store = false;
				continue;
			}

			value = previous + delta - 5;
			store = true;
		}
	}

}
