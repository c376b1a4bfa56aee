package com.norsavia.internal2;

import java.util.Map;

/**
 * The finished download that the update sources apply: the targets the index switched on or off.
 */
public interface ScanRequest {
    Map<String, ? extends UpdateTarget> getFlags();
}
