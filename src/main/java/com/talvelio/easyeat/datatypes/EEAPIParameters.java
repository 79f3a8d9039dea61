/*
 * Holds the app settings returned by the API: Gson fills the annotated fields straight from the
 * JSON keys, the getters expose them, and the Parcelable half lets the whole set travel between
 * Android components. Numeric user limits arrive as strings and are turned into ints lazily on the
 * first getter call, then cached in companion int fields. The parcel constructor must read fields
 * in exactly the order writeToParcel writes them, because a Parcel carries no field names.
 */
package com.talvelio.easyeat.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.talvelio.lib.PCUtils;
import com.talvelio.lib.googleanalytics.PCGATrackerType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public final class EEAPIParameters implements Parcelable {

    // GSON automatically assigns these parameters - "api_android_app_setting_" fields
    @SerializedName(EEAPIParameter.APIParameterNames.GP_PUBLIC_KEY)
    private String mPublicKey = "";
    @SerializedName(EEAPIParameter.APIParameterNames.GPB_PAYLOAD)
    private String mGPBPayload = "";
    @SerializedName(EEAPIParameter.APIParameterNames.GCM_SENDER_ID)
    private String mGCMSenderId = "";
    @SerializedName(EEAPIParameter.APIParameterNames.FACEBOOK_ID)
    private String mFacebookId = "";
    @SerializedName(EEAPIParameter.APIParameterNames.HOCKEYAPP_ID)
    private String mHockeyAppId = "";
    @SerializedName(EEAPIParameter.APIParameterNames.MIN_USER_WEIGHT)
    private String mMinUserWeightStr = null;
    /**
     * -1 marks "not parsed yet"; getMinUserWeight replaces it with the parsed string value on its
     * first call.
     */
    private int mMinUserWeight = -1;
    @SerializedName(EEAPIParameter.APIParameterNames.MAX_USER_WEIGHT)
    private String mMaxUserWeightStr = null;
    private int mMaxUserWeight = -1;
    @SerializedName(EEAPIParameter.APIParameterNames.MIN_USER_HEIGHT)
    private String mMinUserHeightStr = null;
    private int mMinUserHeight = -1;
    @SerializedName(EEAPIParameter.APIParameterNames.MAX_USER_HEIGHT)
    private String mMaxUserHeightStr = null;
    private int mMaxUserHeight = -1;
    @SerializedName(EEAPIParameter.APIParameterNames.LOCALIZATION_DATE)
    private String mLocalizationDate = "";
    @SerializedName(EEAPIParameter.APIParameterNames.CLEAR_DATA_DATE)
    private String mClearDataDate = null;
    @SerializedName(EEAPIParameter.APIParameterNames.KNOWN_LOCALES)
    private String mKnownLocales = null;
    @SerializedName(EEAPIParameter.APIParameterNames.MENU_ITEMS)
    private EEMenuItem[] mMenuItems = null;
    @SerializedName(EEAPIParameter.APIParameterNames.GA_ID)
    private String mGoogleAnalyticsID = "GA_TRACKING_ID_PLACEHOLDER"; //the one which is used if no one is given in the API
    @SerializedName(EEAPIParameter.APIParameterNames.GPB_SKUs)
    private ArrayList<String> mGPB_SKUs = new ArrayList<String>();
    @SerializedName(EEAPIParameter.APIParameterNames.DOMAINS)
    private ArrayList<String> mAllowedDomains = new ArrayList<String>();

    // Localizations: the overall localization-struct is not represented as a class of its own, but
    // integrated inside the given object as a HashMap; then there is no need to create separate class to hold it
    @SerializedName(EEAPIParameter.APIParameterNames.LOCALIZATIONS)
    private HashMap<String, HashMap<String, String>> mLocalizations;


    //########## G/S ###########//

    public String getPublicKey() {
        return mPublicKey;
    }

    public String getGPBPayload() {
        return mGPBPayload;
    }

    public String getGCMSenderId() {
        return mGCMSenderId;
    }

    public String getFacebookId() {
        return mFacebookId;
    }

    public String getHockeyAppId() {
        return mHockeyAppId;
    }

    /**
     * Parses only while the cached value is negative, so a parsed value of 0 or more is kept; a
     * result below zero leaves the cache unset and the string is parsed again on the next call.
     * Example: JSON "30" is parsed once to 30, and every later call returns the cached 30.
     */
    public int getMinUserWeight() {
        if (mMinUserWeight < 0) {
            mMinUserWeight = PCUtils.stringToInt(mMinUserWeightStr);
        }
        return mMinUserWeight;
    }

    /**
     * Same lazy parse-and-cache as getMinUserWeight, applied to the maximum weight.
     */
    public int getMaxUserWeight() {
        if (mMaxUserWeight < 0) {
            mMaxUserWeight = PCUtils.stringToInt(mMaxUserWeightStr);
        }
        return mMaxUserWeight;
    }

    /**
     * Same lazy parse-and-cache as getMinUserWeight, applied to the minimum height.
     */
    public int getMinUserHeight() {
        if (mMinUserHeight < 0) {
            mMinUserHeight = PCUtils.stringToInt(mMinUserHeightStr);
        }
        return mMinUserHeight;
    }

    /**
     * Same lazy parse-and-cache as getMinUserWeight, applied to the maximum height.
     */
    public int getMaxUserHeight() {
        if (mMaxUserHeight < 0) {
            mMaxUserHeight = PCUtils.stringToInt(mMaxUserHeightStr);
        }
        return mMaxUserHeight;
    }

    public String getLocalizationDate() {
        return mLocalizationDate;
    }

    public String getClearDataDate() {
        return mClearDataDate;
    }

    public String getKnownLocales() {
        return mKnownLocales;
    }

    public EEMenuItem[] getMenuItems() {
        return mMenuItems;
    }

    public String getGoogleAnalyticsId() {
        return mGoogleAnalyticsID;
    }

    public HashMap<PCGATrackerType, String> getGoogleAnalyticsScreenAliases() {
        return null;
    }

    public HashMap<String, HashMap<String, String>> getLocalizedStrings() {
        return mLocalizations;
    }

    public ArrayList<String> getGPBItems(){
        return mGPB_SKUs;
    }

    /**
     * Stores the given list reference itself, not a copy; a null list is later written to a parcel
     * as an empty one.
     */
    public void setGPBItems(ArrayList<String> items){
        mGPB_SKUs = items;
    }

    public ArrayList<String> getAllowedDomains(){
        return mAllowedDomains;
    }

    //########## Parcelable ###########//

    public static final Creator<EEAPIParameters> CREATOR = new Creator<EEAPIParameters>() {
        public EEAPIParameters createFromParcel(Parcel in) {
            return new EEAPIParameters(in);
        }

        public EEAPIParameters[] newArray(int size) {
            return new EEAPIParameters[size];
        }
    };

    /**
     * Reads back in the order writeToParcel writes: five strings, four cached ints, three strings,
     * the menu array, the analytics id, the localization bundle, then two string lists.
     */
    private EEAPIParameters(Parcel source) {
        this.mPublicKey = source.readString();
        this.mGPBPayload = source.readString();
        this.mGCMSenderId = source.readString();
        this.mFacebookId = source.readString();
        this.mHockeyAppId = source.readString();
        this.mMinUserWeight = source.readInt();
        this.mMaxUserWeight = source.readInt();
        this.mMinUserHeight = source.readInt();
        this.mMaxUserHeight = source.readInt();
        this.mLocalizationDate = source.readString();
        this.mClearDataDate = source.readString();
        this.mKnownLocales = source.readString();

        // Arrays.copyOf with EEMenuItem[].class converts the Parcelable[] into a typed array,
        // which a plain cast could not. An absent or empty array leaves mMenuItems null rather
        // than zero-length.
        Parcelable[] menuItems = source.readParcelableArray(EEMenuItem.class.getClassLoader());
        if (menuItems != null && menuItems.length > 0){
            this.mMenuItems = Arrays.copyOf(menuItems, menuItems.length, EEMenuItem[].class);
        }

        this.mGoogleAnalyticsID = source.readString();
        // The nested string map travels as a Bundle, converted by PCUtils in both directions.
        this.mLocalizations = PCUtils.bundleToMap(source.readBundle(getClass().getClassLoader()));
        // readStringList fills a list it is given, so a fresh one is created first.
        this.mGPB_SKUs = new ArrayList<String>();
        source.readStringList(this.mGPB_SKUs);
        this.mAllowedDomains = new ArrayList<String>();
        source.readStringList(this.mAllowedDomains);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPublicKey);
        dest.writeString(mGPBPayload);
        dest.writeString(mGCMSenderId);
        dest.writeString(mFacebookId);
        dest.writeString(mHockeyAppId);
        // Writes the cached ints, not the raw strings; a limit whose getter was never called goes
        // out as -1.
        dest.writeInt(mMinUserWeight);
        dest.writeInt(mMaxUserWeight);
        dest.writeInt(mMinUserHeight);
        dest.writeInt(mMaxUserHeight);
        dest.writeString(mLocalizationDate);
        dest.writeString(mClearDataDate);
        dest.writeString(mKnownLocales);
        // writeParcelableArray also takes null, and the reader turns a null or empty array back
        // into null.
        dest.writeParcelableArray(mMenuItems, flags);
        dest.writeString(mGoogleAnalyticsID);
        dest.writeBundle(PCUtils.mapToBundle(mLocalizations));
        // Null lists are written as empty ones, so after unparcelling both lists are non-null.
        dest.writeStringList(mGPB_SKUs == null ? new ArrayList<String>() : mGPB_SKUs);
        dest.writeStringList(mAllowedDomains == null ? new ArrayList<String>() : mAllowedDomains);
    }
}
