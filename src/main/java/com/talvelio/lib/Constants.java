/*
 * Shared constants: a date-time format pattern, an image-pick request code, and the supported
 * login systems.
 */
package com.talvelio.lib;

public class Constants {

	public static final String DATE_STRING_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss";
	
	public static final int REQ_CODE_PICK_IMAGE = 60003;
	
	public enum LoginSystems {
		Default,
		GooglePlus,
		Facebook
	}	
}
