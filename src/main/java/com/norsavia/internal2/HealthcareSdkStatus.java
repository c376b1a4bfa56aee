package com.norsavia.internal2;

import com.norsavia.sdkstatus.SdkStatus;

/**
 * The SDK status that the start hands to the host.
 */
public final class HealthcareSdkStatus implements SdkStatus {
}
