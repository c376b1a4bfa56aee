/*
 * Contract: evaluate a ScanRequest to an int status and list handled file names.
 */
package com.norsavia.internal2;

public interface BaseProvider {

    int evaluate(ScanRequest request);

    String[] getFileNames();
}
