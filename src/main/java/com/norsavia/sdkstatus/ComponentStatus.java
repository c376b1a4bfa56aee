package com.norsavia.sdkstatus;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * The state of one SDK component, as {@link SdkLocalStatus} reports it.
 */
@PublicAPI
public enum ComponentStatus {
    OK,
    Off,
    SocketListeningError,
    InsufficientPermission,
    AvBasesCorrupted
}
