/*
 * Filters SMS messages whose senders appear in a user-managed list kept in
 * SecureSmsSettingsStorage, and hands matches to a SecureSmsCallback. After start() registers this
 * filter with the shared CommEventMonitor, handle() receives each BlockedCallRecord. It checks the
 * sender against the list, drops repeats and marks a record handled when the callback answers
 * Block. scanInbox() applies the same check to stored messages read through a content provider
 * query. Construction runs the license check first. The item methods delegate to the settings
 * storage, which save() persists.
 */
package com.norsavia.internal2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.dorrarex.components.utils.AndroidManifestImpl;
import com.norsavia.antispam.CallFilterEventOrigin;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.securesms.SecureSmsCallback;
import com.norsavia.securesms.SecureSmsFilterItem;
import com.norsavia.securesms.SecureSmsHandleResult;
import com.norsavia.securesms.SecureSmsSettingsStorage;
import com.norsavia.securesms.SmsInfo;
import com.norsavia.shared.iface.ServiceStateStorage;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class SecureSmsFilter implements CallFilter {

	private final SecureSmsCallback callback;
	private final Context appContext;
	/**
	 * Holds up to three messages the callback chose to block, so handle can recognise a repeat
	 * delivery; matching uses SmsInfo.equals.
	 */
	private final Vector<SmsInfo> recentSms = new Vector<SmsInfo>(3);
	private final SecureSmsSettingsStorage settingsStorage;
	/**
	 * Stays null unless readManifest is true and the read succeeds, and is passed to
	 * registerReceivers as it is.
	 */
	private List<Integer> resourceIds;
	/**
	 * Volatile, so a start or stop made on one thread is seen by the others.
	 */
	private volatile boolean running;
    private static final byte[] filterBytes = {
		55, 29, 116, 114, -6,
		16, -18, 10, -14, 18,
		-15, 7, -16, -7, 0,
		-8, 7, -8, 0, -3,
		11, -16, 11, -3
	};
    private static int sLimit = 72;
	
	public SecureSmsFilter(
			ServiceStateStorage stateStorage, 
	        SecureSmsCallback callback, Context context,
	        boolean readManifest) throws SdkLicenseViolationException {
			
		// If this check throws, construction stops before any field is assigned.
		LicenseChecker.check();

		this.callback = callback;
		appContext = context.getApplicationContext();
		settingsStorage = SecureSmsSettingsStorage.newInstance(appContext, stateStorage);
		if(readManifest){
			try {
				// A failed read is dropped, leaving resourceIds null.
				resourceIds = AndroidManifestImpl.getPorts(appContext, appContext.getPackageResourcePath());
			} catch (IOException e) {
				// ignored
			}
		}
	}
	

	public SecureSmsFilter( 
			ServiceStateStorage stateStorage,
			SecureSmsCallback callback, Context context) throws SdkLicenseViolationException {
		this(stateStorage, callback, context, false);
	}

	/**
     * Start secure sms filtering
     */
    public void start(){
    	// A repeated start has no effect. Clearing the cache keeps messages from an earlier run
    	// from counting as repeats.
    	if(!running){
    		CommEventMonitor monitor = CommEventMonitor.getInstance(appContext);
    		monitor.registerReceivers(appContext, resourceIds);
    		monitor.addHandler(this);
    		recentSms.clear();
    		running = true;
    	}
    }
    
    /**
     * Stop secure sms filtering
     */
    public void stop(){
    	if(running){
    		CommEventMonitor.getInstance(appContext).removeHandler(this);
    		recentSms.clear();
    		running = false;
    	}
    }
    
	/**
	 * Save secure sms settings
	 */	
	public void save() {
		settingsStorage.save();
	}

	public boolean addItem(SecureSmsFilterItem item) {
		return settingsStorage.add(item);
	}

	public boolean deleteItem(SecureSmsFilterItem item) {
		return settingsStorage.delete(item);
	}

	public Iterator<SecureSmsFilterItem> getItemIterator() {
		return settingsStorage.getIterator();
	}

	public void deleteAll() {
		settingsStorage.deleteAll();
	}

	public int getItemCount() {
		return settingsStorage.getCount();
	}

	public SecureSmsFilterItem getItem(int index) {
		return settingsStorage.getItem(index);
	}

	/**
     * Passes stored messages from filtered numbers to the callback
     */
    public void scanInbox() {
		// Does nothing without a callback. If the query throws, the stack trace is printed and the
		// method returns.
		if (callback == null)
			return;

		recentSms.clear();
		Cursor cursor = null;
		ContentResolver contentResolver = appContext.getContentResolver();
		
		try {
			String sid = null;
			// Four columns are requested. The selection is null, so every row comes back in the
			// provider's order.
			cursor = contentResolver.query(CallFilterContract.callFilterUri,
					new String[] {
							decodeString(2, filterBytes[14], filterBytes[9]).intern(),
							decodeString(13, -filterBytes[19], -filterBytes[19] | 16).intern(),
							decodeString(5, 5, filterBytes[14]).intern(),
							decodeString(filterBytes[14] - 1, filterBytes[14], filterBytes[5]).intern()
					}, sid, // selection
					null, // select args
					null // sort order
					);

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// query may return null, in which case nothing is scanned.
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						long stamp = cursor.getLong(cursor.getColumnIndex(decodeString(filterBytes[14] - 1, filterBytes[14], filterBytes[5]).intern()));
						String sender = cursor.getString(cursor.getColumnIndex(decodeString(13, -filterBytes[19], -filterBytes[19] | 16).intern()));
						
						String smsPayload = cursor.getString(cursor.getColumnIndex(decodeString(2, filterBytes[14], filterBytes[9]).intern()));
						
						SmsInfo smsinfo = new SmsInfo(stamp, sender, smsPayload, false);
						final String phone = smsinfo.getSmsPhoneNumber();
						// A missing number is matched as the empty string rather than null.
						SecureSmsFilterItem matchItem = new SecureSmsFilterItem(phone == null ? "" : phone);
						if(!settingsStorage.checkItemExists(matchItem)){
							continue;
						}
						
						// Each matching row becomes a record with callType 1 and flagged set,
						// filled from the same row. The record is handled only if the callback
						// answers Block, and unlike in handle the message is not added to
						// recentSms.
						BlockedCallRecord record = new BlockedCallRecord(
								appContext, CallFilterEventOrigin.SecureSMSManager);
						record.rowId = cursor.getLong(cursor.getColumnIndex(decodeString(5, 5, filterBytes[14]).intern()));
						record.address = cursor.getString(cursor.getColumnIndex(decodeString(13, -filterBytes[19], -filterBytes[19] | 16).intern()));
						record.callType = 1;
						record.number = cursor.getString(cursor.getColumnIndex(decodeString(2, filterBytes[14], filterBytes[9]).intern()));
						record.timestamp = cursor.getLong(cursor.getColumnIndex(decodeString(filterBytes[14] - 1, filterBytes[14], filterBytes[5]).intern()));
						record.flagged = true;
						
						if(callback.onSecureSms(smsinfo) == SecureSmsHandleResult.Block) {
							record.handle(true);
						}
						
					} while (cursor.moveToNext());
				}
			} finally {
				// Runs even when the callback or a column read throws.
				cursor.close();
			}
		}
	}


	@Override
	public int getPriority() {
		return 1;
	}

	@Override
	public boolean handle(MonitorEvent monitorEvent) {
		if (callback == null)
			return false;
		if (!(monitorEvent instanceof BlockedCallRecord))
			return false;

		BlockedCallRecord record = (BlockedCallRecord) monitorEvent;
		// Type 2 is rejected before the list lookup. Afterwards the switch lets only 0 and 1
		// through, so any other type also returns false.
		if(record.callType == 2)
			return false;
		
		String sender = record.address;
		SecureSmsFilterItem matchItem = new SecureSmsFilterItem(sender == null ? "" : sender);
		if(!settingsStorage.checkItemExists(matchItem)){
			return false;
		}

		// The fourth argument is the inverse of record.flagged.
		SmsInfo smsinfo = new SmsInfo(record.timestamp, record.address,
				record.number, !record.flagged, record.payload);
		switch(record.callType) { 
        case 0: 
        case 1: 
        	break;
        
        default:
        	return false;
		}
		
		boolean duplicate;
		synchronized (recentSms) {
			duplicate = recentSms.contains(smsinfo);
		}
		
		// A repeat is marked handled again without asking the callback, and false is returned.
		if (duplicate) {
			record.handle(true);
			return false;
		} else {
			if (callback.onSecureSms(smsinfo) == SecureSmsHandleResult.Block) {
				record.handle(true);
				synchronized (recentSms) {
					// When three are held, the entry at index 2 is removed before appending; that
					// is the newest, since add appends at the end. For example, [a,b,c] plus d
					// gives [a,b,d].
					if (recentSms.size() == 3)
						recentSms.remove(2);
					recentSms.add(smsinfo);
				}
				return true;
			}
			return false;
		}
	}	

	// Decodes an obfuscated string from filterBytes
	private static String decodeString(int initializer, int minus, int pos) {
		int token = 116 - pos;
		int i = 0;
		int key = minus + 4;
		byte[] values = filterBytes;
		int c = initializer + 4;
		byte[] buf = new byte[key];
		int prev = 0;
		int shift = 0;
		boolean parity = true;
		if (values == null) {
			parity = false;
			prev = token;
			shift = c;
		}
		while (true) {

			if (parity) {
				c++;
				buf[i++] = (byte) token;
				if (i == key) {
					return new String(buf, 0);
				}
				prev = token;
				shift = values[c];
				parity = false;
				continue;
			}

			token = prev + shift + 3;
			parity = true;
		}
	}
}
