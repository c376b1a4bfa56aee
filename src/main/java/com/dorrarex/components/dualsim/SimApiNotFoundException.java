package com.dorrarex.components.dualsim;

/**
 * This is a package-private checked exception; the public accessors rewrap it as
 * SimAccessorException with the slot number.
 */
class SimApiNotFoundException extends Exception {
    public SimApiNotFoundException(String str) {
        super(str);
    }

    public SimApiNotFoundException(String str, Exception exc) {
        super(str, exc);
    }
}
