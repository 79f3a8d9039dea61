/*
 * Bundles what a payment needs: an offer, a voucher code, or both. isVoucherData tells whether the
 * request concerns a voucher alone.
 */
package com.talvelio.easyeat.datatypes;

public class EEPaymentInfo {

    private EEOffer mOffer;
    private String  mVoucher            = null;
    /**
     * True only for the no-arg and voucher-only constructors; every constructor that takes an
     * offer sets it false.
     */
    private boolean mIsVoucherData      = true;




    public EEPaymentInfo() {
    }

    public EEPaymentInfo(String voucher) {
        mVoucher = voucher;
    }

    public EEPaymentInfo(EEOffer offer) {
        mOffer = offer;
        mIsVoucherData = false;
    }

    public EEPaymentInfo(EEOffer offer, String voucher) {
        mOffer = offer;
        mVoucher = voucher;
        mIsVoucherData = false;
    }

    public String getVoucher() {
        return mVoucher;
    }

    public boolean isVoucherData() {
        return mIsVoucherData;
    }

    public EEOffer getOffer() {
        return mOffer;
    }

}
