package com.norsavia.internal2;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.norsavia.antispam.CallFilterEventOrigin;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Turns ringing into CallBlocker events and forwards service-state changes to the watchers.
 */
class PhoneStateMonitor extends PhoneStateListener
{
	final CommEventMonitor	owner;

	private final Set<ServiceStateWatcher>	watchers	= new HashSet<ServiceStateWatcher>();

	private volatile ServiceState			lastServiceState;
	private volatile boolean				inCall;

	private static final byte[] obfuscatedBytes = {35, 68, 127, -5, 0};
	private static int seed = 235;

	PhoneStateMonitor(CommEventMonitor owner)
	{
		this.owner = owner;
	}

	@Override
	public void onServiceStateChanged(ServiceState serviceState)
	{
		// Stored before the watchers are notified. A watcher returning true is dropped through
		// iterator.remove, which avoids ConcurrentModificationException.
		this.lastServiceState = serviceState;
		synchronized (watchers)
		{
			Iterator<ServiceStateWatcher> iterator = watchers.iterator();
			while (iterator.hasNext())
			{
				boolean remove = iterator.next().handle(serviceState);
				if (remove)
				{
					iterator.remove();
				}
			}
		}
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber)
	{
		switch (state)
		{
			case TelephonyManager.CALL_STATE_RINGING:
				CallBlocker e = new CallBlocker(owner.context, CallFilterEventOrigin.CallArrived);
				// inCall is still true only if a second ring arrives before OFFHOOK or IDLE, and
				// then the ringer is not muted.
				if (inCall)
				{
					e.muteRinger = false;
				}
				else
				{
					e.muteRinger = true;
				}

				e.blockMode = 0;
				e.address = incomingNumber;
				// A null or empty incoming number is replaced by a fixed string.
				if (TextUtils.isEmpty(e.address))
				{
					byte keyByte = obfuscatedBytes[4];
					e.address = decode(keyByte, keyByte, keyByte).intern();
				}

				// Set before dispatch, so a ring that arrives during handling sees it.
				inCall = true;
				owner.dispatchEvent(e);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				inCall = false;
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				inCall = false;
				break;
		}
	}

	// decodes a string from the obfuscated byte table
	private static String decode(int valueSeed, int offsetSeed, int lengthSeed)
	{
		int index = 4 - 4 * offsetSeed;
		byte[] key = obfuscatedBytes;
		int pos = -1;
		int length = 2 - 2 * lengthSeed;
		int value = 45 - 2 * valueSeed;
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
					return new String(out, 0);
				}
				previous = value;
				delta = key[index];
				emit = false;
				continue;
			}
			index++;
			// The index advances before each read, and the next byte is the previous byte minus
			// the entry plus 5.
			value = previous + -delta + 5;
			emit = true;
		}
	}
}
