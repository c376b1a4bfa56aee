/*
 * Wraps a phone number for the SMS filter and keeps it in a SecureSmsFilterItemImpl, which strips
 * text from it once when it is built. Equality and hashing both use that stripped number, so two
 * items whose raw numbers differ only in removed text are the same entry.
 */
package com.norsavia.securesms;

import com.dorrarex.components.utils.annotations.PublicAPI;
import com.norsavia.internal2.StringUtils;

import java.io.Serializable;

@PublicAPI
public final class SecureSmsFilterItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private final SecureSmsFilterItemImpl mImpl;

    public SecureSmsFilterItem(String phoneNumber) {
        mImpl = new SecureSmsFilterItemImpl(phoneNumber);
    }

    /**
     * @return scrubbed phone number
     */
    public String getPhoneNumber() {
        return mImpl.getPhoneNumber();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof SecureSmsFilterItem) {
            return StringUtils.equalsNullable(
                    ((SecureSmsFilterItem) o).getPhoneNumber(),
                    this.getPhoneNumber());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // The number is never null here, because the implementation constructor calls replaceAll
        // on its input and keeps the result.
        return getPhoneNumber().hashCode();
    }
}
