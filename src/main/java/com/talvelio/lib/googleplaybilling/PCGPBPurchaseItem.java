/*
 * Parses one purchase record from JSON into fields with placeholder defaults of "BAD ..." strings
 * and -1 numbers. It derives a term number from the product ID's suffix and a formatted date from
 * the millisecond timestamp.
 */
package com.talvelio.lib.googleplaybilling;

import android.text.format.DateFormat;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PCGPBPurchaseItem
{
	// Purchase state settings
	public final static int STATE_PURCHASED = 0;
	public final static int STATE_CANCELED = 1;
	public final static int	STATE_REFUNDED = 2;

    private String orderId = "BAD ORDER ID";
    private String packageName = "BAD PACKAGE NAME";
    private String productId = "BAD PRODUCT ID";
    private long purchaseTime = -1;
    private int  purchaseState = -1;
    private String developerPayload = "BAD DEVELOPER PAYLOAD";
    private String purchaseToken = "BAD PURCHASE TOKEN";

	// SKU DELIMITER 
	private final static String ITEM_NAME_SPACECHAR = "_";

	/**
	 * Keys are read in order, so a JSONException stops at the failing key: earlier fields keep
	 * parsed values and later ones keep placeholders.
	 */
	public PCGPBPurchaseItem(String jsonObjData)
	{
		try {
			JSONObject data = new JSONObject(jsonObjData);

			this.orderId = data.getString("orderId");
			this.packageName = data.getString("packageName");
			this.productId = data.getString("productId");
			this.purchaseTime = data.getLong("purchaseTime");
			this.purchaseState = data.getInt("purchaseState");
			this.developerPayload = data.getString("developerPayload");
			this.purchaseToken = data.getString("purchaseToken");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getOrderId() {
		return orderId;
	}

	public String getPackage() {
		return packageName;
	}

	public String getId() {
		return productId;
	}

	public long getPurchaseTimestamp() {
		return purchaseTime;
	}

	public int getState() {
		return purchaseState;
	}

	public String getPayload() {
		return developerPayload;
	}

	public String getToken() {
		return purchaseToken;
	}

	public int getTerm()
	{
		int result = 0;

		// Example: "sub_12" has its last underscore at 3, so delimPos is 4 and the suffix "12"
		// gives 12. With no underscore delimPos is 0, and an underscore only at index 0 gives 1;
		// both return 0, as does a non-numeric suffix.
		int delimPos = getId().lastIndexOf(ITEM_NAME_SPACECHAR) + 1;
		if (delimPos > 1)
		{
			try {
				result = Integer.parseInt(getId().substring(delimPos));
			} catch (java.lang.NumberFormatException e) {
				e.printStackTrace();
			}
		}

		return result;
	}
	
	public String getPurchaseTime()
	{
		// The timestamp is taken as milliseconds since the epoch; the -1 placeholder formats as
		// the instant just before it.
		return DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date(getPurchaseTimestamp())).toString();
	}
}
