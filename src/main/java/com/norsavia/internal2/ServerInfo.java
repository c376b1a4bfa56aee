/*
 * Describes a server: host, port, timeout, and resolving relative paths.
 */
package com.norsavia.internal2;

public interface ServerInfo {
    String getHost();
    int getPort();
    int getTimeout();
    String resolve(String relativePath);
}
