package com.norsavia.internal2;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.CallLog;

import com.norsavia.antispam.CallFilterEventOrigin;

import java.util.HashSet;

/**
 * Detects new call-log rows by comparing their ids with the previous snapshot.
 */
class CallLogObserver extends ContentObserver
{
	final CommEventMonitor owner;
	private HashSet<Long> knownCallIds;

	private static final byte[] obfuscatedBytes = {115, -75, -115, 114, 6, -9, -12, 2, 12, 9, -6, 4, -10, -12, 4};
	private static int seed = 167;

	public CallLogObserver(CommEventMonitor owner)
	{
		// No Handler is given, so onChange is called directly rather than posted to a looper.
		super(null);
		this.owner = owner;
	}

	/**
	 * Must run before onChange, which reads knownCallIds. A SecurityException or a null cursor
	 * leaves an empty baseline, so every existing row counts as new on the next change.
	 */
	public synchronized void loadKnownCallIds()
	{
		knownCallIds = new HashSet<Long>();
		ContentResolver contentResolver = owner.context.getContentResolver();
		Cursor c = null;
		try
		{
			c = contentResolver.query(CallLog.Calls.CONTENT_URI, new String[] { decode(obfuscatedBytes[11], 50, seed & 1).intern() }, null, null, null);
		}
		catch (SecurityException e)
		{
			// do nothing here
		}

		if (c != null)
		{
			try
			{
				if (c.moveToFirst())
				{
					do
					{
						long callId = c.getLong(c.getColumnIndex(decode(obfuscatedBytes[11], 50, seed & 1).intern()));
						knownCallIds.add(callId);
					}
					while (c.moveToNext());
				}
			}
			finally
			{
				c.close();
			}
		}
	}

	/**
	 * Synchronized with loadKnownCallIds. Changes made by this observer itself are ignored.
	 */
	@Override
	public synchronized void onChange(boolean selfChange)
	{
		super.onChange(selfChange);
		if (selfChange)
		{
			return;
		}

		ContentResolver contentResolver = owner.context.getContentResolver();
		byte keyByte = obfuscatedBytes[4];
		Cursor c = contentResolver.query(CallLog.Calls.CONTENT_URI, new String[] { decode(obfuscatedBytes[11], 50, seed & 1).intern(), decode(-1, ~0 & 0x41, obfuscatedBytes[11]).intern(), decode(keyByte, keyByte | 0x41, obfuscatedBytes[7]).intern() }, null, null, null);
		HashSet<Long> knownCallIds2 = new HashSet<Long>();
		if (c != null)
		{
			try
			{
				if (c.moveToFirst())
				{
					do
					{
						long callId = c.getLong(c.getColumnIndex(decode(obfuscatedBytes[11], 50, seed & 1).intern()));
						knownCallIds2.add(callId);
						// Every id missing from the previous snapshot yields one CallBlocker.
						// blockMode 3 means dispatchEvent passes it to handlers without queueing
						// it.
						if (!knownCallIds.contains(callId))
						{
							CallBlocker e = new CallBlocker(owner.context, CallFilterEventOrigin.CallLogChanged);
							e.blockMode = 3;
							e.address = c.getString(c.getColumnIndex(decode(-1, ~0 & 0x41, obfuscatedBytes[11]).intern()));
							// The address is replaced with a fixed string when
							// DeviceHelper.isNegativeNumber accepts it.
							if (DeviceHelper.isNegativeNumber(e.address))
							{
								e.address = decode(obfuscatedBytes[9], 0, 0).intern();
							}
							byte columnKeyByte = obfuscatedBytes[4];
							e.retryCount = (int) c.getInt(c.getColumnIndex(decode(columnKeyByte, columnKeyByte | 0x41, obfuscatedBytes[7]).intern()));
							e.callLogId = callId;
							owner.dispatchEvent(e);
						}
					}
					while (c.moveToNext());
				}
			}
			finally
			{
				// In finally, so if iteration throws, the partial id set becomes the new baseline.
				knownCallIds = knownCallIds2;
				c.close();
			}
		}
	}

	// decodes a string from the obfuscated byte table
	private static String decode(int offset, int valueSeed, int lengthSeed)
	{
		int pos = -1;
		int value = valueSeed + 45;
		offset += 4;
		int length = lengthSeed + 2;
		byte[] key = obfuscatedBytes;
		byte[] out = new byte[length];
		int last = length - 1;
		int previous = 0;
		int delta = 0;
		boolean emit;
		if (key == null)
		{
			previous = value;
			delta = last;
			emit = false;
		}
		else
		{
			emit = true;
		}
		while (true)
		{
			if (emit)
			{
				pos++;
				out[pos] = (byte) value;
				offset++;
				if (pos == last)
				{
					return new String(out, 0);
				}
				previous = value;
				delta = key[offset];
				emit = false;
				continue;
			}
			// The next byte is the previous byte plus the next table entry plus 1.
			value = previous + delta + 1;
			emit = true;
		}
	}
}
