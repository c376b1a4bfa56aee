/*
 * Describes one anti-spam rule: whether it blocks or allows, which call types (voice, SMS) it
 * covers, and which of its two string patterns (phone number, message text) count. Each rule is a
 * bitmask of event types plus a bitmask naming the patterns in use, and equals compares only those
 * flagged patterns. AntiSpamStorage keeps items in its two lists, uses equals to reject
 * duplicates, and hands out copies made with the copy constructor. Items are Serializable so the
 * lists can be saved with the storage object.
 */
package com.norsavia.antispam.impl;

import com.dorrarex.components.utils.HashUtils;

import java.io.Serializable;

public class AntiSpamItem implements Serializable {
    private static final long serialVersionUID = 1L;

    //black or white
    public static final int BLACK_ITEM = 1;
    public static final int WHITE_ITEM = 2;

    //valid fields flags
    public static final int PHONE_NUMBER_MASK = 1;
    public static final int TEXT_MASK = 2;

    //max size of sms text mask
    public static final int MAX_TEXT_LENGTH = 140;

    //event type mask
    public static final int VOICE = 1;
    public static final int SMS = 2;

    /**
     * Either BLACK_ITEM or WHITE_ITEM; AntiSpamStorage chooses the target list from this value.
     */
    public int mItemType;

    /**
     * Bitmask of VOICE and SMS; 3 means the rule covers both.
     */
    public int mCellEventTypes;
    /**
     * Bitmask of PHONE_NUMBER_MASK and TEXT_MASK, naming which of the two strings below are part
     * of the rule.
     */
    public int mCellValidFields;

    public String mPhoneNumberMask;
    public String mTextMask;

    public AntiSpamItem() {
    }

    public AntiSpamItem(final int type) {
        mItemType = type;
    }

    /**
     * Copies every field; the String references are shared, which is harmless because strings
     * cannot change.
     */
    public AntiSpamItem(final AntiSpamItem item) {
        mItemType = item.mItemType;
        mCellEventTypes = item.mCellEventTypes;
        mCellValidFields = item.mCellValidFields;
        mPhoneNumberMask = item.mPhoneNumberMask;
        mTextMask = item.mTextMask;
    }

    @Override
    public boolean equals(final Object object) {
        if (object == null || !(object instanceof AntiSpamItem)) {
            return false;
        }

        final AntiSpamItem item = (AntiSpamItem) object;
        if (item == this) {
            return true;
        }

        // One shared event bit is enough, so a VOICE|SMS rule (3) and an SMS-only rule (2) can
        // still be equal.
        if ((mCellEventTypes & item.mCellEventTypes) == 0) {
            return false; // differ event types
        }

        if (mCellValidFields != item.mCellValidFields) {
            return false; // differ valid fields
        }

        int checkMask = 0;

        if ((mCellValidFields & PHONE_NUMBER_MASK) != 0 && mPhoneNumberMask.equals(item.mPhoneNumberMask)) {
            checkMask |= PHONE_NUMBER_MASK;
        }

        // Text patterns match regardless of case, while phone patterns must match exactly.
        if ((mCellValidFields & TEXT_MASK) != 0 && mTextMask.equalsIgnoreCase(item.mTextMask)) {
            checkMask |= TEXT_MASK;
        }

        // Every flagged field must have matched; with valid fields 3, a matching phone but
        // different text gives checkMask 1, not 3, so the result is false.
        return checkMask == mCellValidFields;
    }

    @Override
    public int hashCode() {
        // An unused mask may be null here, as in equals.
        int result = 23;

        result = HashUtils.combineHash(result, mItemType);

        result = HashUtils.combineHash(result, mCellEventTypes);
        result = HashUtils.combineHash(result, mCellValidFields);

        result = HashUtils.combineHash(result, mPhoneNumberMask == null ? 0 : mPhoneNumberMask.hashCode());
        result = HashUtils.combineHash(result, mTextMask == null ? 0 : mTextMask.hashCode());

        return result;
    }
}
