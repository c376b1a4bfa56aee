package com.dorrarex.components.financialcategorizer;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * The financial category of a web address.
 */
@PublicAPI
public enum FinanceCategory {
    /** Not in the financial categories. */
    Unknown,
    /** A bank's site. */
    Bank
}
