/*
 * Lists every server API call the app makes, each with its full endpoint URL. The URL is built by
 * appending the method name to RuntimeFlags.URL_API. Each URL is computed once, when the enum is
 * first loaded, so changes made to URL_API afterwards do not reach these constants.
 */
package com.talvelio.easyeat.datatypes;

import com.talvelio.easyeat.RuntimeFlags;

public enum EERequestType {

    TOKEN               (RuntimeFlags.URL_API.concat("apiDevice.register")),
    GETGPBITEMS         (RuntimeFlags.URL_API.concat("apiPayment.getGPBItemsID")),
    GETPARAMS           (RuntimeFlags.URL_API.concat("apiDevice.getParams")),
    LOCALE              (RuntimeFlags.URL_API.concat("apiLanguage.getAll")),
    SETCLIENTPARAMS     (RuntimeFlags.URL_API.concat("apiDevice.setClientParams")),
    REGISTER            (RuntimeFlags.URL_API.concat("apiUser.register")),
    LOGIN               (RuntimeFlags.URL_API.concat("apiUser.login")),
    GOOGLELOGIN         (RuntimeFlags.URL_API.concat("apiUser.loginBySocialLink")),
    /**
     * Shares its URL with GOOGLELOGIN, so the two can only be told apart by the constant, not by
     * the URL.
     */
    FACEBOOKLOGIN       (RuntimeFlags.URL_API.concat("apiUser.loginBySocialLink")),
    LINK_ACCOUNT        (RuntimeFlags.URL_API.concat("apiUser.linkAccount")),
    LOGOUT              (RuntimeFlags.URL_API.concat("apiUser.logout")),
    GETPROFILE          (RuntimeFlags.URL_API.concat("apiUserManager.getUserProfile")),
    SETPROFILE          (RuntimeFlags.URL_API.concat("apiUserManager.setUserProfile")),
    GETRECEIPTS         (RuntimeFlags.URL_API.concat("apiUserReceipt.getReceipts")),
    OFFERS              (RuntimeFlags.URL_API.concat("apiPayment.getOffers")),
    GETMAKSEKESKUSOPTIONS    (RuntimeFlags.URL_API.concat("apiPayment.getMaksekeskusPaymentMethods")),
    VOUCHER             (RuntimeFlags.URL_API.concat("apiPayment.checkVoucher")),
    PAYMENT             (RuntimeFlags.URL_API.concat("apiPayment.createOrder")),
    CHECKORDER          (RuntimeFlags.URL_API.concat("apiPayment.checkOrder")),
    /**
     * Has the same URL as PAYMENT; a lookup by URL alone cannot distinguish the two.
     */
    CREATEORDER         (RuntimeFlags.URL_API.concat("apiPayment.createOrder")),
    ERROR               (RuntimeFlags.URL_API.concat("apiErrors.set"));



    private final String REQUEST_URL;

    EERequestType(String url) {
        REQUEST_URL = url;
    }

    public String getRequestURL() {
        return REQUEST_URL;
    }

}
