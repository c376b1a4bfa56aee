package com.norsavia.antivirus.impl;

/**
 * What a scanned object came from.
 */
public enum ScanOrigin {
    File,
    Folder,
    Memory,
    Url,
    InstalledApplication
}
