package com.norsavia.securesms;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Told of each SMS from a number in the secure SMS list; the answer decides whether it is blocked.
 */
@PublicAPI
public interface SecureSmsCallback {

    SecureSmsHandleResult onSecureSms(SmsInfo smsInfo);

}
