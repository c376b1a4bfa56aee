package com.norsavia.internal2;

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
