/*
 * Operations a file scanner exposes: reset, scan or stop, and queries for detection, error and
 * virus name.
 */
package com.dorrarex.emulator.client;

import com.dorrarex.components.utils.annotations.NotObfuscated;

@NotObfuscated
public interface Scanner {

    void reset();

    boolean wasDetect();

    int error();

    void scanFile(String filePath);

    String getVirusName();

    void stopScan();
}
