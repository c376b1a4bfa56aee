/*
 * Integer result codes for a file download, kept in a class that holds only constants.
 */
package com.norsavia.internal;

import com.dorrarex.components.utils.annotations.NotObfuscated;

@NotObfuscated
public final class ExtendedUpdaterConstants {

    /**
     * The private constructor blocks instances, since the class only carries constants.
     */
    private ExtendedUpdaterConstants() {
    }
    
    public static final int DOWNLOAD_RESULT_SUCCESS          = 0x29;

    public static final int DOWNLOAD_RESULT_SIGNATURE_ERROR  = 0x2a;

    public static final int DOWNLOAD_RESULT_CONNECTION_ERROR = 0x2b;

    public static final int DOWNLOAD_RESULT_IO_ERROR         = 0x2c;
}
