package com.norsavia.internal2;

/**
 * The parent of the class loaders of the emulator's modules: it hands every lookup to the loader
 * that it is given.
 */
public class ParentClassLoader extends ClassLoader {
    public ParentClassLoader(ClassLoader parent) {
        super(parent);
    }
}
