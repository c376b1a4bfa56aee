package com.norsavia.internal2;

/**
 * Holder for two flags, both false until set.
 */
class ToggleFlags {
	boolean enabled;
	boolean textOnly;
}
