/*
 * Holds one error as a type, a code and optional extra text, which are set together through
 * setError, and turns that error into a readable message. getMessage maps the type to an
 * "error_..." key, can swap in the localized string, and appends the extra text once. getErrorType
 * maps the type back to a constant name by reflection over EEErrorType. The ERROR_* constants are
 * code values, while both the switch and the reflection compare the stored type with EEErrorType
 * values.
 */
package com.talvelio.easyeat.support;

import android.content.Context;

import java.lang.reflect.Field;

public class EEErrors {

	/*Error types*/
	public static final int ERROR_UNKNOWN = -1;
	public static final int ERROR_SECURITY = 0;
	public static final int ERROR_REQUEST_DATA = 10;
	public static final int ERROR_RESPONSE_DATA = 20;

	/**
	 * Validation codes 31 to 34 are offsets from this base, so changing the base moves all four
	 * with it.
	 */
	public static final int ERROR_RESPONSE_VALIDATION = 30;
	public static final int ERROR_TOKEN_RESPONSE_VALIDATION = ERROR_RESPONSE_VALIDATION + 1;
	public static final int ERROR_LOCALE_RESPONSE_VALIDATION = ERROR_RESPONSE_VALIDATION + 2;
	public static final int ERROR_REGISTRATION_RESPONSE_VALIDATION = ERROR_RESPONSE_VALIDATION + 3;
    public static final int ERROR_LOGIN_RESPONSE_VALIDATION = ERROR_RESPONSE_VALIDATION + 4;
	public static final int ERROR_PAYMENT_INFO = 40;

	// encoding errors
	public final static int ERROR_ENCODING = 100;
	public final static int ERROR_ENCODING_EXTERNAL_STRING = ERROR_ENCODING + 1;

	// runtime errors
	public final static int ERROR_CLASS_NOT_FOUND = 111;
	public final static int ERROR_OBJECT_IS_NULL = 110;
	public final static int ERROR_METHOD_NOT_FOUND = 112;

	private static EELocalizationManager mLocStrings = null;

	/**
	 * Both start at -1, so an error that was never set reports as unknown in both getErrorType and
	 * getMessage.
	 */
	private int mErrorType = ERROR_UNKNOWN;
	private int mErrorCode = ERROR_UNKNOWN;
	private String mAdditionalInfo = null;

	public EEErrors(Context context) {}

	private void setErrorType(int aErrorType) {
		mErrorType = aErrorType;
	}

	/**
	 * Compares mErrorType with each public field of EEErrorType and returns the name of the first
	 * match, so type 3 gives "RESPONSE_VALIDATION_ERROR_TYPE". The argument to getInt is ignored
	 * because the fields are static. Reflection exceptions pass to the caller, and a value with no
	 * match gives "UNKNOWN_ERROR_TYPE".
	 */
	public String getErrorType() throws Exception {
		String result = "UNKNOWN_ERROR_TYPE";

		for(Field fld:EEErrorType.class.getFields()) {
			if(fld.getInt(ERROR_UNKNOWN) == mErrorType) {
				return result = fld.getName();
			}
		}

		return result;
	}

	private void setErrorCode(int aErrorCode) {
		mErrorCode = aErrorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	private void setErrorInfo(String aErrorInfo) {
		mAdditionalInfo = aErrorInfo;
	}

	private String getErrorInfo() {
		return mAdditionalInfo;
	}

	/**
	 * Sets all three parts at once; the extra text stays only until the next getMessage call uses
	 * it up.
	 */
	public void setError(int aErrorType,int aErrorCode, String aErrorInfo) {

		setErrorType(aErrorType);
		setErrorCode(aErrorCode);
		setErrorInfo(aErrorInfo);
	}

	/**
	 * For example, type 1 with info "timeout" and aLocalized false yields "error_request_data:
	 * timeout".
	 */
	public String getMessage(boolean aLocalized) {

		String errStringName = "error_";
		String errStr = null;

		switch (mErrorType) {
			case EEErrorType.SECURITY_ERROR_TYPE:
				errStringName += "security";
				break;
			case EEErrorType.REQUEST_DATA_ERROR_TYPE:
				errStringName += "request_data";
				break;
			case EEErrorType.RESPONSE_DATA_ERROR_TYPE:
				errStringName += "response_data";
				break;
			case EEErrorType.RESPONSE_VALIDATION_ERROR_TYPE:
				errStringName += "response_validation";
				break;
			case EEErrorType.PAYMENT_ERROR_TYPE:
				errStringName += "payment_info_create";
				break;
			case EEErrorType.ENCODING_ERROR_TYPE:
				errStringName += "encoding_external_string";
				break;
			case EEErrorType.NULLPOINTER_ERROR_TYPE:
				errStringName += "nullpointer";
				break;
			default:
				errStringName += "unknown";
				break;
		}

		// Without localization, or when the lookup finds nothing, the raw key itself becomes the
		// message.
		errStr = errStringName;

		if(aLocalized) {
			// A lookup result equal to DEFAULT_VALUE, ignoring case, counts as missing, and the
			// key is kept.
			if(!EELocalizationManager.get(errStringName).equalsIgnoreCase(EELocalizationManager.DEFAULT_VALUE))
				errStr = EELocalizationManager.get(errStringName);
		}

		String err = getErrorInfo();
		if(err != null && !err.isEmpty()) {
			// The info is cleared before formatting, so a second call returns only the base text
			// with no suffix.
			setErrorInfo(null);
			errStr = String.format("%s: %s", errStr, err);
		}
		return errStr;
	}

	/**
	 * These are the type values matched by getMessage's switch and by getErrorType's reflection; a
	 * type not listed here gives the unknown message and name.
	 */
	public class EEErrorType {
		public static final int UNKNOWN_ERROR_TYPE = -1;
		public static final int SECURITY_ERROR_TYPE = 0;
		public static final int REQUEST_DATA_ERROR_TYPE = 1;
		public static final int RESPONSE_DATA_ERROR_TYPE = 2;
		public static final int RESPONSE_VALIDATION_ERROR_TYPE = 3;
		public static final int PAYMENT_ERROR_TYPE = 4;
		public static final int ENCODING_ERROR_TYPE = 10;
		public static final int NULLPOINTER_ERROR_TYPE = 11;
	}
}
