package com.norsavia.internal2;

import android.content.Context;
import android.media.AudioManager;
import android.provider.CallLog;
import android.text.TextUtils;

import com.norsavia.antispam.CallFilterEventOrigin;
import com.norsavia.shared.cellmon.CallNotificationBlocker;

/**
 * A call event: blockMode 0 is a ringing call, which blocking ends; blockMode 3 is a new call-log
 * row, which blocking deletes. Two events of one call share the address.
 */
class CallBlocker extends MonitorEvent {
    public int blockMode;
    public boolean muteRinger;
    /** The call-log type column; 2 is an outgoing call, which is not filtered. */
    public int retryCount;
    public long callLogId;

    CallBlocker(Context context, CallFilterEventOrigin origin) {
        super(context, origin);
    }

    @Override
    public void handle(boolean result) {
        markReady();
        this.aborted = true;
        if (blockMode == 0) {
            // The ringer is silenced while the call is ended, then set back.
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();
            if (muteRinger) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            }
            // The missed-call notification of the ended call is cancelled until its call-log row goes.
            CallNotificationBlocker.start(context);
            DeviceHelper.resetTelephony(context);
            if (muteRinger) {
                audioManager.setRingerMode(ringerMode);
            }
        } else if (blockMode == 3) {
            context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + "=?",
                    new String[] { String.valueOf(callLogId) });
            CallNotificationBlocker.stop(context);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CallBlocker && TextUtils.equals(((CallBlocker) obj).address, address);
    }

    @Override
    public int hashCode() {
        return address == null ? 0 : address.hashCode();
    }
}
