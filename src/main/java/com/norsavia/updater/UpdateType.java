package com.norsavia.updater;

/**
 * Which bases an update fetches.
 */
enum UpdateType {
    All,
    Antivirus,
    FinancialCategorizer,
    RootDetector
}
