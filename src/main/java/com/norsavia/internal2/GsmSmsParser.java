package com.norsavia.internal2;

import android.telephony.gsm.SmsMessage;

/**
 * Joins the text of all decodable PDUs and keeps the first sender found.
 */
public class GsmSmsParser extends MessageBase {
    @Override
    public void parsePdus(Object[] pdus) {
        if (pdus != null) {
            if (pdus.length > 0) {
                for (int i = 0; i < pdus.length; i++) {
                    SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) ((byte[]) pdus[i]));
                    if (smsMessage != null) {
                        // The body starts as "" at the first decodable PDU, so later parts append
                        // without a leading "null".
                        if (this.body == null) {
                            this.body = "";
                        }
                        try {
                            // A part whose body cannot be read is dropped; the other parts still
                            // join.
                            this.body += smsMessage.getMessageBody().toString();
                        } catch (Exception e) {
                        }
                        if (this.address == null) {
                            try {
                                this.address = smsMessage.getOriginatingAddress();
                            } catch (Exception e2) {
                            }
                        }
                    }
                }
            }
        }
        // Valid needs a sender and at least one decoded PDU; an empty body still counts.
        this.valid = (this.address == null || this.body == null) ? false : true;
    }
}
