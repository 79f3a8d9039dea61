package com.talvelio.lib;

import com.google.android.vending.licensing.AESObfuscator;

/**
 * An implementation of Obfuscator that uses AES to obfuscate data.
 */
public class PCAESObfuscator extends AESObfuscator {

	private static final byte[] SALT = new byte[] {
	    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	
	public PCAESObfuscator(String packageName, String key) {
		super(SALT, packageName, key);
	}
}
