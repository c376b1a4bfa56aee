package com.norsavia.securesms;

import com.dorrarex.components.utils.HashUtils;
import com.dorrarex.components.utils.annotations.PublicAPI;

import java.util.Arrays;

/**
 * Two messages are equal when their times differ by less than 10000 and number, body and direction
 * match. data is not compared.
 */
@PublicAPI
public final class SmsInfo {

    private final long smsDateTime;

    private final String smsPhoneNumber;

    private final String smsBody;

    private final boolean incoming;

    /**
     * Copied on input, but getData returns this same array rather than a copy.
     */
    private final byte[] data;

    public SmsInfo(long smsDateTime, String smsPhoneNumber, String smsBody, boolean incoming) {
        this.smsDateTime = smsDateTime;
        this.smsPhoneNumber = smsPhoneNumber;
        this.smsBody = smsBody;
        this.incoming = incoming;
        // The four-argument form always leaves data null.
        this.data = null;
    }

    public SmsInfo(long smsDateTime, String smsPhoneNumber, String smsBody, boolean incoming, byte[] data) {
        this.smsDateTime = smsDateTime;
        this.smsPhoneNumber = smsPhoneNumber;
        this.smsBody = smsBody;
        this.incoming = incoming;
        this.data = data != null ? Arrays.copyOf(data, data.length) : null;
    }

    /** $description
     Sms date and time in system format
     $*/
    public long getSmsDateTime() {
        return smsDateTime;
    }

    /** $description
     Sms phone number
     $*/
    public String getSmsPhoneNumber() {
        return smsPhoneNumber;
    }

    /** $description
     Sms body
     $*/
    public String getSmsBody() {
        return smsBody;
    }

    /** $description
     True if this message is incoming
     $*/
    public boolean isIncoming() {
        return incoming;
    }

    /** $description
     Arbitrary client-provided data about the SMS
     $*/
    public byte[] getData() {
        return data;
    }

    @Override
    public int hashCode() {
        int hash = 23;

        // Phone number and body must be non-null, or hashCode and equals throw
        // NullPointerException.
        hash = HashUtils.combineHash(hash, smsPhoneNumber.hashCode());
        // Time is left out: equals takes times under 10000 apart as the same message, so no
        // bucket of the time could give such messages one hash.
        hash = HashUtils.combineHash(hash, smsBody.hashCode());
        hash = HashUtils.combineHash(hash, incoming ? 1 : 0);

        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj instanceof SmsInfo) {
            SmsInfo o = (SmsInfo) obj;
            return Math.abs(o.smsDateTime - this.smsDateTime) < 10000 && o.smsPhoneNumber.equals(this.smsPhoneNumber)
                    && o.smsBody.equals(this.smsBody) && o.incoming == this.incoming;
        }

        return false;
    }
}
