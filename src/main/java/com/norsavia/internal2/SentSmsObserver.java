package com.norsavia.internal2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;

import com.norsavia.antispam.CallFilterEventOrigin;

/**
 * Reacts to changes under blockedNumbersUri, dispatching only the first matching row as a
 * BlockedCallRecord with callType 2.
 */
class SentSmsObserver extends ContentObserver
{
	final CommEventMonitor owner;

	private static final byte[] data =
	{
		125, 122, -110, -21, 7, 29, 6, 15, 22, 14, 
		29, 14, -20, 24, 10, 8, -50, 47, 21, -11, 
		50, 16, 38, 4, 29, 14, 32, 8, 40, 6, 
		15, 22, 7, 29, 6, 15, 22, 14, 29, 14, 
		22, 19, 33, 6, 33, 19
	};
	private static int seed = 153;

	public SentSmsObserver(CommEventMonitor owner)
	{
		super(null);
		this.owner = owner;
	}

	@Override
	public void onChange(boolean selfChange)
	{
		super.onChange(selfChange);
		if (selfChange)
		{
			return;
		}

		ContentResolver contentResolver = owner.context.getContentResolver();
		// The selection takes the argument "1". A null or empty cursor dispatches nothing and is
		// not closed.
		Cursor cursor = contentResolver.query(CallFilterContract.blockedNumbersUri,
												new String[] {
														decode(data[21], 0, data[18]),
														decode(data[15], data[6], 0),
														decode(0, data[23], data[41]),
														decode(data[9], seed & 7, data[41] - 1),
														decode(-data[19], (-data[19] & 5), (-data[19] & 5) + 1),
														decode(data[41], data[41] & 5, data[21]),
												},
												decode(27, data[6], 0),
												new String[] { Integer.toString(1) },
												null);

		if (cursor != null && cursor.moveToFirst())
		{
			try
			{
				BlockedCallRecord rec = new BlockedCallRecord(owner.context, cursor.getLong(cursor.getColumnIndex(decode(data[21], 0, data[18]))), CallFilterEventOrigin.SentSMS);
				rec.rowId = cursor.getLong(cursor.getColumnIndex(decode(data[15], data[6], 0)));
				rec.address = cursor.getString(cursor.getColumnIndex(decode(0, data[23], data[41])));
				rec.callType = 2;
				rec.number = cursor.getString(cursor.getColumnIndex(decode(data[9], seed & 7, data[41] - 1)));
				rec.timestamp = cursor.getLong(cursor.getColumnIndex(decode(data[41], data[41] & 5, data[21])));
				owner.dispatchEvent(rec);
				// Returning here still closes the cursor in finally.
				if (!rec.isAborted())
				{
					return;
				}
				// Only for an aborted event: if the second row's flag column is 0, that column is
				// set to 1 in callFilterUri for that row's id. Update errors are ignored.
				if (cursor.moveToNext())
				{
					boolean updated = cursor.getInt(cursor.getColumnIndex(decode(-data[19], (-data[19] & 5), (-data[19] & 5) + 1))) != 0;
					if (!updated)
					{
						ContentValues newValues = new ContentValues();
						newValues.put(decode(-data[19], (-data[19] & 5), (-data[19] & 5) + 1), 1);

						try
						{
							// The where clause is a fixed prefix followed by the row id.
							owner.context.getContentResolver().update(CallFilterContract.callFilterUri, newValues, decode(36, data[4], 0)
									+ cursor.getLong(cursor.getColumnIndex(decode(data[15], data[6], 0))), null);
						}
						catch (Exception e)
						{
						}
					}
				}
			}
			finally
			{
				cursor.close();
			}
		}
	}

	// decodes a string from the obfuscated byte table
	private static String decode(int offsetSeed, int lengthSeed, int valueSeed)
	{
		int value = 116 - valueSeed;
		byte[] key = data;
		// The table index starts at 40 minus offsetSeed and advances before each read.
		int index = 40 - offsetSeed;
		int pos = -1;
		int length = lengthSeed + 3;
		byte[] out = new byte[length];
		int last = length - 1;
		int previous = 0;
		int delta = 0;
		boolean emit;
		if (key == null)
		{
			previous = last;
			delta = value;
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
				if (pos == last)
				{
					return new String(out, 0).intern();
				}
				previous = value;
				delta = key[index];
				emit = false;
				continue;
			}
			index++;
			// Same step as the other tables: previous byte plus entry minus 19.
			value = previous + delta - 19;
			emit = true;
		}
	}
}
