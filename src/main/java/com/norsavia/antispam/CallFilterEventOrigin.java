package com.norsavia.antispam;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Where the call filter learned of an event.
 */
@PublicAPI
public enum CallFilterEventOrigin {
    /** An incoming SMS broadcast. */
    SMSBroadcastReceiver,
    /** A new row in the SMS inbox. */
    InboxSMS,
    /** A changed row among the sent messages. */
    SentSMS,
    /** A new row in the call log. */
    CallLogChanged,
    /** A ringing call. */
    CallArrived,
    /** The secure SMS manager. */
    SecureSMSManager
}
