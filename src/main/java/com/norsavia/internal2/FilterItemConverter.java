package com.norsavia.internal2;

import android.text.TextUtils;

import com.norsavia.antispam.CallFilterItem;
import com.norsavia.antispam.impl.AntiSpamItem;

/**
 * Converts between the public {@link CallFilterItem} and the stored {@link AntiSpamItem}.
 */
final class FilterItemConverter {
    private FilterItemConverter() {
    }

    /**
     * A null item gives null.
     */
    static CallFilterItem toCallFilterItem(AntiSpamItem item) {
        if (item == null) {
            return null;
        }
        CallFilterItemImpl result = new CallFilterItemImpl(item.mCellEventTypes, item.mTextMask, item.mPhoneNumberMask);
        result.setFilterType(item.mItemType);
        return result;
    }

    /**
     * A mask counts as a valid field when it is not empty; a null mask is stored as "".
     */
    static AntiSpamItem toAntiSpamItem(CallFilterItem item) {
        AntiSpamItem result = new AntiSpamItem(item.getFilterType());
        result.mCellEventTypes = item.getEventType();
        result.mPhoneNumberMask = item.getPhoneNumberMask() == null ? "" : item.getPhoneNumberMask();
        result.mTextMask = item.getBodyTextMask() == null ? "" : item.getBodyTextMask();
        result.mCellValidFields = (TextUtils.isEmpty(result.mPhoneNumberMask) ? 0 : AntiSpamItem.PHONE_NUMBER_MASK)
                | (TextUtils.isEmpty(result.mTextMask) ? 0 : AntiSpamItem.TEXT_MASK);
        return result;
    }
}
