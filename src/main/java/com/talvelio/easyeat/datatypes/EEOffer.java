/*
 * Holds one purchasable offer as parsed from the "offers" list of a response, or as built by hand
 * through the public constructor. The fields have placeholder defaults, so a missing key yields
 * recognisable values.
 */
package com.talvelio.easyeat.datatypes;

public class EEOffer {

    private String  id              = "UNKNOWN ID";
    private int term                = -1;
    private float   amount         = 999.99f;
    private String  currency        = "EUR";
    private String  title           = null;
    private String  description     = null;
    /**
     * Only Gson fills this; neither constructor sets it, so hand-built offers return null from
     * getPurchaseID.
     */
    private String  purchase_uuid   = null;



    // Gson builds offers through this, so a key the server leaves out keeps its default above.
    private EEOffer() {
    }

    public EEOffer(String id, int term, float price, String currency, String title, String description) {
        this.id = id;
        this.term = term;
        this.amount = price;
        this.currency = currency;
        this.title = title;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public int getTerm() {
        return term;
    }

    public float getPrice() {
        return amount;
    }

    /**
     * Uses Float's decimal form, so 4.5f gives "4.5" and the default 999.99f gives "999.99".
     */
    public String getPriceString() {
        return String.valueOf(amount);
    }

    public String getCurrency() {
        return currency;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPurchaseID() {
        return purchase_uuid;
    }

}
