/*
 * Pairs a request kind with whether a waiting window should be shown while it runs. The URL is
 * taken from the request type.
 */
package com.talvelio.easyeat.datatypes;

public class EERequestInfo {

    private final EERequestType     mRequestType;

    private final boolean           mShowWaiting;




    public EERequestInfo(EERequestType requestType, boolean showWaitingMessage) {
        mRequestType = requestType;
        mShowWaiting = showWaitingMessage;
    }

    public EERequestType getRequestType() {
        return mRequestType;
    }

    public boolean showWaitingWindow() {
        return mShowWaiting;
    }

    /**
     * A null request type yields a null URL instead of throwing.
     */
    public String getRequestURL() {
        return mRequestType != null ? mRequestType.getRequestURL() : null;
    }

}
