package com.norsavia.internal2;

import android.content.Context;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.norsavia.antispam.CallFilterEventOrigin;
import com.norsavia.shared.cellmon.SMSReceiver;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Process-wide singleton that gathers call and SMS events from the phone-state listener, three
 * content observers and SMS broadcasts, and passes each event to the handlers in priority order.
 */
public final class CommEventMonitor
{
	private static final String TAG = CommEventMonitor.class.getSimpleName();
	private static volatile CommEventMonitor instance;
	final Context context;
	final InboxSmsObserver inboxSmsObserver = new InboxSmsObserver(this);
	private final SentSmsObserver sentSmsObserver = new SentSmsObserver(this);
	final CallLogObserver callLogObserver = new CallLogObserver(this);
	
	private final ArrayList<CallFilter> handlers = new ArrayList<CallFilter>();
	private final Vector<CallBlocker> callEvents = new Vector<CallBlocker>();
	private final Vector<BlockedCallRecord> smsEvents = new Vector<BlockedCallRecord>();
	private final PhoneStateMonitor phoneStateListener = new PhoneStateMonitor(this);
	
	private SMSReceiver smsReceiver;
	
	private volatile boolean registered;

	private static final byte[] obfuscatedBytes = {93, -27, -54, -23, 7, -8, 0, 8};
	private static int seed = 79;

	/**
	 * Double-checked locking; instance is volatile so a second thread never sees a half-built
	 * object. Only the first caller's context is kept, and later contexts are ignored.
	 */
	public static CommEventMonitor getInstance(Context context)
	{
		if (instance == null)
		{
			synchronized (CommEventMonitor.class)
			{
				if (instance == null)
				{
					instance = new CommEventMonitor(context);
				}
			}
		}
		return instance;
	}
	
	private CommEventMonitor(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Runs at most once per successful pass: registered becomes true only after every registration
	 * returns, so a throw leaves it false and the next call builds a new receiver. A null ports
	 * list registers only the main filter.
	 */
	public void registerReceivers(Context context, List<Integer> ports)
	{
		if (registered)
		{
			return;
		}
		
		smsReceiver = new SMSReceiver();
		smsReceiver.setOriginalOnly();
		
		try
		{
			context.registerReceiver(smsReceiver, SMSReceiver.createReceiverFilter());
			if (ports != null)
			{
				for (Integer port : ports)
				{
					context.registerReceiver(smsReceiver, SMSReceiver.createPortFilter(port));
				}
			}
			registered = true;
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Unregister errors are swallowed, for example when the receiver was never registered.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			context.unregisterReceiver(smsReceiver);
		}
		catch (Exception e)
		{
		}
		super.finalize();
	}
	
	/**
	 * Called from addHandler when the first handler arrives. All three observers also watch
	 * descendant URIs.
	 */
	@SuppressWarnings("deprecation")
	private void registerObservers()
	{
		Context context = this.context;
		byte keyByte = obfuscatedBytes[6];
		TelephonyManager systemService = (TelephonyManager) context.getSystemService(decode(keyByte, keyByte, keyByte - 1).intern());

		systemService.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);
		new Thread(new MonitorStartTask(this)).start();
		context.getContentResolver().registerContentObserver(CallFilterContract.callFilterUri, true, inboxSmsObserver);
		context.getContentResolver().registerContentObserver(CallFilterContract.blockedNumbersUri, true, sentSmsObserver);
		context.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, callLogObserver);
	}

	/**
	 * Called when the last handler is removed; it mirrors registerObservers.
	 */
	@SuppressWarnings("deprecation")
	private void unregisterObservers()
	{
		Context context = this.context;
		byte keyByte = obfuscatedBytes[6];
		TelephonyManager systemService = (TelephonyManager) context.getSystemService(decode(keyByte, keyByte, keyByte - 1).intern());

		systemService.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		context.getContentResolver().unregisterContentObserver(inboxSmsObserver);
		context.getContentResolver().unregisterContentObserver(sentSmsObserver);
		context.getContentResolver().unregisterContentObserver(callLogObserver);
	}
	
	/**
	 * A repeated broadcast is not dispatched again. The first delivery is dispatched and its abort
	 * outcome stored, and a repeat that matches, by BlockedCallRecord equals/hashCode, only
	 * re-applies handle(true).
	 */
	public boolean onSmsBroadcast(String sender, String inbox, int messageType)
	{
		BlockedCallRecord event = new BlockedCallRecord(context, CallFilterEventOrigin.SMSBroadcastReceiver);
		event.timestamp = new Date().getTime();
		event.address = sender;
		event.callType = messageType;
		event.number = inbox;
		
		if (!seenEvents.containsKey(event))
		{
			dispatchEvent(event);
			synchronized (seenEvents)
			{
				seenEvents.put(event, event.isAborted());
			}
		}
		else
		{
			if (seenEvents.get(event))
			{
				event.handle(true);
			}
		}
		if (event.isAborted())
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Not deduplicated. callType 0 means dispatchEvent also queues it in smsEvents.
	 */
	public boolean onSmsBroadcastData(String sender, String inbox, byte[] data)
	{
		BlockedCallRecord event = new BlockedCallRecord(context, CallFilterEventOrigin.SMSBroadcastReceiver);
		event.timestamp = new Date().getTime();
		event.address = sender;
		event.callType = 0;
		event.number = inbox;
		event.payload = data;
		
		dispatchEvent(event);
		return event.isAborted();
	}
	
	/**
	 * Iterates the live vector, so an add or remove during iteration makes the iterator throw
	 * ConcurrentModificationException.
	 */
	public Iterator<CallBlocker> getCallEvents()
	{
		return callEvents.iterator();
	}
	
	public Iterator<BlockedCallRecord> getSmsEvents()
	{
		return smsEvents.iterator();
	}
	
	public void removeCallEvent(CallBlocker e)
	{
		callEvents.remove(e);
	}

	public void removeSmsEvent(BlockedCallRecord event)
	{
		smsEvents.remove(event);
	}
	
	/**
	 * Synchronized, so handlers see one event at a time and never while the handler list changes.
	 * Only blockMode 0 calls and callType 0 SMS are queued.
	 */
	synchronized void dispatchEvent(MonitorEvent event)
	{
		if (event instanceof CallBlocker)
		{
			CallBlocker b = (CallBlocker)event;
			if (b.blockMode == 0)
			{
				callEvents.add((CallBlocker)event);
			}
		}
		if (event instanceof BlockedCallRecord)
		{
			BlockedCallRecord rec = (BlockedCallRecord)event;
			if (rec.callType == 0)
			{
				smsEvents.add((BlockedCallRecord)event);
			}
		}

		// Handlers are in descending priority, and the first one that returns true stops the
		// chain.
		for (int i = 0; i < handlers.size(); i++)
		{
			if (handlers.get(i).handle(event))
			{
				break;
			}
		}
	}
	
	/**
	 * Inserts before the first lower priority, so equal priorities keep arrival order. Example:
	 * [5,3] plus 4 gives [5,4,3]; adding another 3 puts it after the existing 3.
	 */
	public synchronized void addHandler(CallFilter callFilter)
	{
		int priority = callFilter.getPriority();
		boolean inserted = false;
		for (int i = 0; i < handlers.size(); i++)
		{
			if (priority > handlers.get(i).getPriority())
			{
				handlers.add(i, callFilter);
				inserted = true;
				break;
			}
		}
		if (!inserted)
		{
			handlers.add(callFilter);
		}

		// Observers are registered only on the change from zero to one handler.
		if (handlers.size() == 1)
		{
			registerObservers();
		}
	}
	
	public synchronized void removeHandler(CallFilter processData)
	{
		handlers.remove(processData);
		// Also true when the list was already empty, so unregisterObservers then runs again.
		if (handlers.size() == 0)
		{
			unregisterObservers();
		}
	}

	// keeps only the most recent broadcast events
	private final Map<BlockedCallRecord, Boolean> seenEvents = new LinkedHashMap<BlockedCallRecord, Boolean>(3)
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<BlockedCallRecord, Boolean> eldest)
		{
			// Checked after each put, so at most 2 entries remain. Example: the third put makes
			// size 3, and the eldest is dropped back to 2.
			return size() >= 3;
		}
	};

	// decodes a string from the obfuscated byte table
	private static String decode(int valueSeed, int lengthSeed, int offset)
	{
		int value = 112 - 2 * valueSeed;
		offset += 4;
		int length = 5 - 2 * lengthSeed;
		byte[] key = obfuscatedBytes;
		int pos = 0;
		byte[] out = new byte[length];
		int last = length - 1;
		int previous = 0;
		int delta = 0;
		boolean emit;
		// key is the static table and never null, so the loop always starts by emitting the
		// initial value.
		if (key == null)
		{
			previous = offset;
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
				out[pos] = (byte) value;
				if (pos == last)
				{
					// The hibyte-0 constructor maps each byte to a char with a zero high byte.
					return new String(out, 0);
				}
				offset++;
				previous = value;
				delta = key[offset];
				pos++;
				emit = false;
				continue;
			}
			// Each later byte is the previous byte minus the next table entry minus 1.
			value = previous + -delta - 1;
			emit = true;
		}
	}
}
