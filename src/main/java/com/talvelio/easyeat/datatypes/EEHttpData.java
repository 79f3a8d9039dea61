/*
 * Wraps one server API response: init keeps the raw text, and serialize has Gson map the object
 * under the "response" key into a new instance whose fields follow the serialized key names. The
 * returned instance, not the receiver, carries the parsed fields, so callers must use what init or
 * serialize hands back. When the embedded payment system is enabled, serialize also classifies any
 * voucher in the response. Across a parcel only an int and the raw text travel, and CREATOR
 * rebuilds the object by running init on that text again.
 */
package com.talvelio.easyeat.datatypes;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.talvelio.easyeat.Constants;
import com.talvelio.easyeat.EEMainActivity;
import com.talvelio.lib.PCLog;
import com.talvelio.lib.PCUtils;
import com.talvelio.lib.webkit.PCCookie;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EEHttpData implements Parcelable {

    /**
     * UNKNOWN is the fallback when neither voucher check matches; the other three are chosen from
     * state code 420 and from which voucher fields are filled.
     */
    public static enum VoucherType {
        UNKNOWN,
        MESSAGE,
        FREE_ACCESS,
        DISCOUNT
    }

    private static final String LOG_TAG = EEHttpData.class.getName();
    private static final PCLog mLog = new PCLog(LOG_TAG);

    /**
     * Key of the object that getRootJSON pulls out of the raw text and that serialize maps into
     * fields.
     */
    public static final String MAIN_JSON_OBJECT_NAME = "response";



    @SerializedName("sToken")
    public String   mToken                  = null;

    @SerializedName("tLifeTime")
    public int      mLifeTime               = -1;

    @SerializedName("zest")
    public String   mZest                   = "";

    /**
     * Stays -1 when the response has no "stateCode"; 420 is the one value the voucher check treats
     * specially.
     */
    @SerializedName("stateCode")
    public int      mStateCode              = -1;

    @SerializedName("stateMsg")
    public String   mStateMsg               = null;

    @SerializedName("sMessage")
    public String   mVoucherMessage         = null;

    @SerializedName("sTerm")
    public String   mVoucherTerm            = null;

    @SerializedName("sAmount")
    public String   mVoucherAmount          = null;

    @SerializedName("sPercentage")
    public String   mVoucherPercent         = null;

    /**
     * Default empty map survives when the key is absent, because Gson builds instances through the
     * public no-arg constructor.
     */
    @SerializedName("strings")
    private HashMap<String, HashMap<String, String>> mLocalizedStrings = new HashMap<>();

    @SerializedName("offers")
    public List<EEOffer> mOffers                = null;

    @SerializedName("oNumber")
    public String   mPaymentOrder   = null;

    @SerializedName("url")
    public String   mUrl            = null;

    @SerializedName("json")
    public String   mBankData       = null;

    @SerializedName("profile")
    private EEUserProfile mUserProfile   = null;

    @SerializedName("subToken")
    public String   mSubToken       = null;

    @SerializedName("authCookie")
    private ArrayList<PCCookie> mCookies = null;

    @SerializedName("APIparams")
    private EEAPIParameters mAPIParams  = null;

    @SerializedName("GPBItems")
    private ArrayList<String> mGPBItems = null;

    /**
     * mEntityString is set by init and copied by serialize into the parsed item; mVoucherType
     * stays null unless serialize runs with the embedded payment system enabled.
     */
    private String          mEntityString   = null;
    private VoucherType     mVoucherType    = null;

    @SerializedName("banks")
    private ArrayList<EEPaymentWay> mPaymentWays = null;

    @SerializedName("googleId")
    private int mGoogleId= 0;

    @SerializedName("webUserId")
    private String mWebUserID = null;



    public EEHttpData() {
    }

    public HashMap<String, HashMap<String, String>> getLocalizedStrings() {
        return mLocalizedStrings;
    }

    public EEUserProfile getUserProfile() {
        return mUserProfile;
    }

    /**
     * Runs init on the parsed profile, so it throws a NullPointerException when the response
     * carried no "profile".
     */
    public EEUserProfile getInitUserProfile() {
        return getUserProfile().init();
    }

    public ArrayList<PCCookie> getCookies() {
        return mCookies;
    }

    public EEAPIParameters getAPIParams() {
        return mAPIParams;
    }

    public ArrayList<String> getGPBItems() {
        return mGPBItems;
    }

    public ArrayList<EEPaymentWay> getPaymentWays() {
        return mPaymentWays;
    }

    public int getGoogleId() {
        return mGoogleId;
    }

    public String getEntityString() {
        return mEntityString;
    }

    /**
     * Hands the raw text and the "response" key to PCUtils; serialize treats a null result as
     * having nothing to parse.
     */
    public JSONObject getRootJSON() {
        return PCUtils.stringToJSON(mEntityString, MAIN_JSON_OBJECT_NAME);
    }

    /**
     * Returns null when the text does not parse as a JSON array; the parse error is logged, not
     * thrown.
     */
    public JSONArray getJSONArray(String jsonString) {
        JSONArray jsonArray = null;

        try {
            JSONTokener tokener = new JSONTokener(jsonString);
            jsonArray = new JSONArray(tokener);

        } catch (IllegalStateException | JSONException e) {
            mLog.print(Log.ERROR, e);

        }

        return jsonArray;
    }

    public JSONArray getJSONArray() {
        return getJSONArray(mEntityString);
    }

    /**
     * Code 420 with an amount or a percentage gives DISCOUNT; otherwise a term gives FREE_ACCESS
     * and a message gives MESSAGE, else null. For example, code 200 with sTerm set yields
     * FREE_ACCESS.
     */
    private VoucherType voucherIdentifyByState(EEHttpData item) {
        VoucherType vType = null;

        if (item.mStateCode == 420 && (item.mVoucherAmount != null || item.mVoucherPercent != null))
            vType = VoucherType.DISCOUNT;

        else
            vType = item.mVoucherTerm != null ? VoucherType.FREE_ACCESS : item.mVoucherMessage != null ? VoucherType.MESSAGE : null;

        return vType;
    }

    /**
     * Any amount or percentage means DISCOUNT whatever the state code; without them, term beats
     * message as in the state check.
     */
    private VoucherType voucherIdentifyByFields(EEHttpData item) {
        VoucherType vType = null;

        if (item.mVoucherAmount == null && item.mVoucherPercent == null)
            vType = item.mVoucherTerm != null ? VoucherType.FREE_ACCESS : item.mVoucherMessage != null ? VoucherType.MESSAGE : null;

        else
            vType = VoucherType.DISCOUNT;

        return vType;
    }

    /**
     * The field check only changes the result when the state check found nothing. For example,
     * code 200 with only sPercentage "10" gives null by state, then DISCOUNT by fields; with
     * neither voucher field set the result is UNKNOWN.
     */
    private VoucherType voucherIdentify(EEHttpData item)
    {
        VoucherType vType = voucherIdentifyByState(item);

        if (vType == null)
            vType = voucherIdentifyByFields(item);

        if (vType == null)
            vType = VoucherType.UNKNOWN;

        return vType;
    }

    public VoucherType getVoucherType() {
        return mVoucherType;
    }

    public EEHttpData serialize() {
        JSONObject jsonObject = getRootJSON();

        if (jsonObject != null) {
            try {
                EEHttpData item = new Gson().fromJson(jsonObject.toString(), EEHttpData.class);

                // Copied so that getRootJSON, getJSONArray and writeToParcel still see the raw
                // text on the returned object.
                item.mEntityString = mEntityString;

                if (Constants.EEAppConfig.USE_EMBEDDED_PAYMENT_SYSTEM)
                    item.mVoucherType = voucherIdentify(item);

                return item;

            } catch (JsonSyntaxException e) {
                // A root object that Gson cannot map shows an error dialog and yields null, so
                // callers of init and serialize must check for null.
                EEMainActivity.showError(EEMainActivity.getStaticRef(),
                                         "app_api_response_invalid_title",
                                         "app_api_response_invalid_message",
                                         null,
                                         null,
                                         true);
                return null;
            }

        } else {
            mLog.print(Log.ERROR, "Can't serialize from null JSONObject!");

        }

        // Reached only when no root object was found: the receiver comes back with its raw text
        // but with no fields parsed.
        return this;
    }

    public String getUserID() {
        return mWebUserID;
    }



    /**
     * Null or empty input is logged and the receiver is returned untouched.
     */
    public EEHttpData init(String responseStr) {
        if (responseStr != null && !responseStr.isEmpty()) {
            mEntityString = responseStr;

            return serialize();

        } else
            mLog.print(Log.ERROR, "Response string is NULL or EMPTY!");

        return this;
    }











    /**
     * This int and the raw response cross a parcel; the reading side parses the response again.
     */
    private int mParcelData;

    /**
     * Reads only the int; CREATOR reads the raw text next, matching the order writeToParcel uses.
     */
    private EEHttpData(Parcel in) {
        mParcelData = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mParcelData);
        dest.writeString(mEntityString);
    }

    public static final Creator<EEHttpData> CREATOR = new Creator<EEHttpData>() {
        @Override
        public EEHttpData createFromParcel(Parcel in) {
            // The constructor must consume the int before readString runs, or the text would be
            // read from the wrong position.
            return new EEHttpData(in).init(in.readString());
        }

        @Override
        public EEHttpData[] newArray(int size) {
            return new EEHttpData[size];
        }
    };

}
