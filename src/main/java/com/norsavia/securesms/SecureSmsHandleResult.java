package com.norsavia.securesms;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * The host's answer to a secure SMS: Block removes it, Allow lets it through.
 */
@PublicAPI
public enum SecureSmsHandleResult {
    Allow, Block
}
