/*
 * Holds a store product's details and splits its display price into a float and a currency text.
 * Both constructors go through init. If the JSON constructor hits a missing key, the defaults
 * stay: empty strings, 999.99 and "$".
 */
package com.talvelio.lib.googleplaybilling;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PCGPBSku
{
    private String mProductId = "";
    private String mType = "";
    private String mPrice = "";
    /**
     * Default kept until parsePrice succeeds.
     */
    private float mfPrice = 999.99f;
    /**
     * Overwritten by parsePrice as a side effect.
     */
    private String mCurrency = "$";
    private String mTitle = "";
    private String mDescription = "";

    public PCGPBSku(String productId, String type, String price, String title, String description)
    {
        init(productId, type, price, title, description);
    }

    public PCGPBSku(JSONObject productData)
    {
        try {
            init(
                    productData.getString("productId"),
                    productData.getString("type"),
                    productData.getString("price"),
                    productData.getString("title"),
                    productData.getString("description"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getId() { return mProductId; }

    public String getType() { return mType; }

    public String getPriceString() { return mPrice; }

    public float getPrice() { return mfPrice; }

    public String getCurrency() { return mCurrency; }

    public String getTitle() { return mTitle; }

    public String getDescription() { return mDescription; }

    private void init(String id, String type, String price, String title, String description)
    {
        mProductId = id;
        mType = type;
        mPrice = price;
        mfPrice = parsePrice(mPrice);
        mTitle = title;
        mDescription = description;
    }

    // splits a formatted price into its numeric value and the currency text before or after it
    private float parsePrice(String value)
    {
        // Needs one to three digits followed by at least one more digit, comma or dot, so a
        // single-digit price like "5" does not match.
        Pattern p = Pattern.compile("(?:[0-9]{1,3})(?:[0-9,.\f]+)", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(value);
        m.find();
        String sPrice = m.group();
        // Examples: "$12.50" matches "12.50" at index 1, so the currency is "$". "12,50" with a
        // non-breaking space and "€" matches at 0, so the currency starts one past the number and
        // is "€".
        if (value.indexOf(sPrice) == 0) {
            mCurrency = value.substring(sPrice.length() + (value.contains("\u00A0") ? 1 : 0));
        } else {
            mCurrency = value.substring(0, value.indexOf(sPrice) - (value.contains("\u00A0") ? 1 : 0));
        }
        mCurrency = mCurrency.trim();

        // Comma becomes dot, so "12,50" parses to 12.5.
        return Float.parseFloat(sPrice.trim().replace(",","."));
    }
}
