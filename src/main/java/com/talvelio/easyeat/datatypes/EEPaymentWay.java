/*
 * Holds one payment method's icon link and type, as filled by Gson from a response's "banks" list.
 */
package com.talvelio.easyeat.datatypes;

public class EEPaymentWay {

    private String image_link;
    private String type;

    public EEPaymentWay() {
    }

    public String getIconUrl() {
        return image_link;
    }

    public String getType() {
        return type;
    }

}
