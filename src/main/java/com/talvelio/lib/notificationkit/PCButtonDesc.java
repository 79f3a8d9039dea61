/*
 * Parcelable description of a notification button: title, target value, width, height and icon
 * name. It is built either from explicit values or from a JSON object, whose size text is parsed
 * into width and height with defaults of 80 by 40. It is written to and read back from a Parcel in
 * a fixed field order.
 */
package com.talvelio.lib.notificationkit;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvelio.lib.PCUtils;

import org.json.JSONObject;

public class PCButtonDesc implements Parcelable {

	private String mTitle = null;
	private String mValue = null;
	private float mWidth = 0;
	private float mHeight = 0;
	private String mIconName = null;

	static public final float DEFAULT_BUTTON_WIDTH = 80;
	static public final float DEFAULT_BUTTON_HEIGHT = 40;

	public PCButtonDesc(String title, String value, float width, float height, String iconName) {
		super();
		init(title, value, width, height, iconName);
	}

	public PCButtonDesc(JSONObject jsonObj) {
		super();

		String width = null;
		String height = null;
		// Size text longer than 4 characters, such as {120,44}, has braces turned into brackets
		// and quotes removed, giving [120,44]. Width is the text between "[" and the first ","
		// (120), and height is the text between that "," and "]" (44).
		String size = PCUtils.getStringFromJSON(jsonObj, PCNotificationConfig.DATA_KEY_SIZE);
		if ((size != null) && (size.length() > 4)) {
			size = size.replace("{", "[").replace("}", "]").replace("\"", "");
			width = size.substring(size.indexOf("[") + 1, size.indexOf(","));
			height = size.substring(size.indexOf(",") + 1, size.indexOf("]"));
		}
		init(PCUtils.getStringFromJSON(jsonObj, PCNotificationConfig.DATA_KEY_TITLE),
		     PCUtils.getStringFromJSON(jsonObj, PCNotificationConfig.DATA_KEY_TARGET),
		     (width == null) || width.isEmpty() ? DEFAULT_BUTTON_WIDTH : PCUtils.stringToFloat(width),
		     (height == null) || height.isEmpty() ? DEFAULT_BUTTON_HEIGHT : PCUtils.stringToFloat(height),
		     PCUtils.getStringFromJSON(jsonObj, PCNotificationConfig.DATA_KEY_ICON));
	}

	/**
	 * Shared by both public constructors so the fields are assigned in one place.
	 */
	private void init (String title, String value, float width, float height, String iconName) {
		mTitle = title;
		mValue = value;
		mWidth = width;
		mHeight = height;
		mIconName = iconName;
	}

	@Override
	public int describeContents () {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel (Parcel dest, int flags) {
		// Parcel values are read back by position, so this order must match the Parcel constructor
		// exactly.
		dest.writeString(mTitle);
		dest.writeString(mValue);
		dest.writeFloat(mWidth);
		dest.writeFloat(mHeight);
		dest.writeString(mIconName);
	}

	// Creator
	public static final Parcelable.Creator<PCButtonDesc> CREATOR
			= new Parcelable.Creator<PCButtonDesc>() {
		@Override
		public PCButtonDesc createFromParcel(Parcel in) {
			return new PCButtonDesc(in);
		}

		@Override
		public PCButtonDesc[] newArray(int size) {
			return new PCButtonDesc[size];
		}
	};

	/**
	 * Reads the fields in exactly the order writeToParcel wrote them: title, value, width, height,
	 * icon name.
	 */
	private PCButtonDesc(Parcel in) {
		mTitle = in.readString();
		mValue = in.readString();
		mWidth = in.readFloat();
		mHeight = in.readFloat();
		mIconName = in.readString();
	}

	// Getters
	public String getTitle() {
		return mTitle;
	}

	public String getValue() {
		return mValue;
	}

	public float getWidth() {
		return mWidth;
	}

	public float getHeight() {
		return mHeight;
	}

	public String getIconName() {
		return mIconName;
	}
}
