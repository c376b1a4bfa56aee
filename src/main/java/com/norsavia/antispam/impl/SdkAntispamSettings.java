/*
 * Holds the anti-spam options stored inside AntiSpamStorage: two boolean switches and an int of
 * black/white flags that AntiSpamStorage reads and writes through its own getter and setter. Only
 * classes in this package can create it.
 */
package com.norsavia.antispam.impl;

import java.io.Serializable;

public class SdkAntispamSettings implements Serializable{
	private static final long serialVersionUID = 1L;

	private boolean mCheckContacts;
	private boolean mBlockNonNumeric;
	/**
	 * Starts as 3, with both low bits set, for a new settings object.
	 */
	private int mBlackWhiteFlags = 3;
	
	SdkAntispamSettings(){}

	public boolean checkContacts() {
		return mCheckContacts;
	}

	public boolean blockNonNumeric() { return mBlockNonNumeric; }

	public int getBlackWhiteFlags() { return mBlackWhiteFlags; }

	public void setCheckContacts(boolean checkContacts) {
		this.mCheckContacts = checkContacts;
	}

	public void setBlockNonNumeric(boolean blockNonNumeric) {
		mBlockNonNumeric = blockNonNumeric;
	}

	public void setBlackWhiteFlags(int blackWhiteFlags) { mBlackWhiteFlags = blackWhiteFlags; }
}
