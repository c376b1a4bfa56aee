package com.norsavia.antivirus;

import com.dorrarex.components.utils.annotations.PublicAPI;
import com.norsavia.internal2.AntivirusImpl;

/**
 * The host's way to the antivirus.
 */
@PublicAPI
public final class AntivirusInstance {

    private AntivirusInstance() {
    }

    public static Antivirus getInstance() {
        return AntivirusImpl.getInstance();
    }
}
