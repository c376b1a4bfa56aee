package com.norsavia.secureconnection;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Which of the checked addresses a secure connection goes to: the first one, or the first one that
 * accepts a connection.
 */
@PublicAPI
public enum ConnectionMode {
    FirstIpOnly,
    AllIps
}
