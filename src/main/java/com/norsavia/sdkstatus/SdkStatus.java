package com.norsavia.sdkstatus;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * The SDK's status as a whole, as the host gets it from the start.
 */
@PublicAPI
public interface SdkStatus {
}
