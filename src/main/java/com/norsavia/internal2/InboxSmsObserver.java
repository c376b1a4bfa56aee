package com.norsavia.internal2;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;

import com.norsavia.antispam.CallFilterEventOrigin;

import java.util.HashSet;

/**
 * Diffs row ids under callFilterUri; each unseen row becomes a BlockedCallRecord with callType 1.
 */
class InboxSmsObserver extends ContentObserver
{
	final CommEventMonitor	owner;
	private HashSet<Long>	knownSmsIds;

	private static final byte[] data =
	{
		71, 75, -103, -43, 24, 10, 8, -50, 48, -10, 
		50, 16, 38, 4, 29, 14, 32, 8, 40, 7, 
		29, 6, 15, 22, 14, 29, 14, 22, 19, 33, 
		6, 33, 19
	};
	private static int seed = 152;

	public InboxSmsObserver(CommEventMonitor owner)
	{
		super(null);
		this.owner = owner;
	}

	/**
	 * Any query exception or null cursor leaves an empty baseline, so the first change reports
	 * every matching row.
	 */
	public synchronized void loadKnownSmsIds()
	{
		knownSmsIds = new HashSet<Long>();
		ContentResolver contentResolver = owner.context.getContentResolver();
		Cursor cursor = null;
		try
		{
			cursor = contentResolver.query(CallFilterContract.callFilterUri, new String[] { decode(0, 0 | 9, data[23] - 1) }, null, null, null);
		}
		catch (Exception e)
		{
		}

		if (cursor == null)
		{
			return;
		}
		try
		{
			if (cursor.moveToFirst())
			{
				do
				{
					long smsId = cursor.getLong(cursor.getColumnIndex(decode(0, 0 | 9, data[23] - 1)));
					knownSmsIds.add(smsId);
				}
				while (cursor.moveToNext());
			}
		}
		finally
		{
			cursor.close();
		}
	}

	@Override
	public void onChange(boolean selfChange)
	{
		super.onChange(selfChange);
		if (selfChange)
		{
			return;
		}

		Cursor cursor = null;
		// Query errors are swallowed and leave cursor null. The selection takes the single
		// argument "1".
		try
		{
			byte byteAt21 = data[21];
			byte byteAt15 = data[15];
			cursor = owner.context.getContentResolver().query(CallFilterContract.callFilterUri,
																new String[] {
																		decode(0, 0 | 9, data[23] - 1),
																		decode(byteAt21, byteAt15, 0),
																		decode(data[13], data[23], data[28]),
																		decode(1, 1 | 0xa, data[28] - 1),
																		decode(1, byteAt21, data[11]),
																},
																decode(byteAt21 - 1, -1, -1 + 1),
																new String[] { Integer.toString(1) },
																null);
		}
		catch (Exception e)
		{
		}

		HashSet<Long> knownSmsIds2 = new HashSet<Long>();
		try
		{
			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					long smsId = cursor.getLong(cursor.getColumnIndex(decode(0, 0 | 9, data[23] - 1)));
					knownSmsIds2.add(smsId);
					if (!knownSmsIds.contains(smsId))
					{
						BlockedCallRecord info = new BlockedCallRecord(owner.context, CallFilterEventOrigin.InboxSMS);
						byte byteAt21 = data[21];
						byte byteAt15 = data[15];
						info.rowId = cursor.getLong(cursor.getColumnIndex(decode(byteAt21, byteAt15, 0)));
						info.address = cursor.getString(cursor.getColumnIndex(decode(data[13], data[23], data[28])));
						info.callType = 1;
						info.number = cursor.getString(cursor.getColumnIndex(decode(1, 1 | 0xa, data[28] - 1)));
						info.timestamp = cursor.getLong(cursor.getColumnIndex(decode(1, byteAt21, data[11])));
						owner.dispatchEvent(info);
					}

				}
				while (cursor.moveToNext());
			}
		}
		finally
		{
			// With a null cursor this stores an empty set, so the following change reports all
			// matching rows again.
			knownSmsIds = knownSmsIds2;
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	// decodes a string from the obfuscated byte table
	private static String decode(int lengthSeed, int offset, int valueSeed)
	{
		offset += 4;
		int pos = 0;
		int value = 116 - valueSeed;
		int length = lengthSeed + 3;
		byte[] key = data;
		byte[] out = new byte[length];
		int last = length - 1;
		int previous = 0;
		int delta = 0;
		boolean emit;
		if (key == null)
		{
			previous = value;
			delta = offset;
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
				offset++;
				out[pos] = (byte) value;
				if (pos == last)
				{
					return new String(out, 0).intern();
				}
				previous = value;
				pos++;
				delta = key[offset];
				emit = false;
				continue;
			}
			// The next byte is the previous byte plus the next table entry minus 19. The result is
			// interned.
			value = previous + delta - 19;
			emit = true;
		}
	}
}
