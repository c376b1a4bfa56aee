package com.norsavia.internal2;

import java.util.Locale;

/**
 * The device's region, as the bases requests carry it.
 */
public final class RegionProvider {
    private static final RegionProvider INSTANCE = new RegionProvider();

    private RegionProvider() {
    }

    public static RegionProvider getInstance() {
        return INSTANCE;
    }

    /** The country of the device's locale. */
    public String getCountry() {
        return Locale.getDefault().getCountry();
    }
}
