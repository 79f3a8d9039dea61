/*
 * Tracks the session token from a register response together with its lifetime and the time of the
 * last refresh. setData copies the token, state, and lifetime from an EEHttpData and stamps the
 * time. isTimedOut compares the elapsed System.nanoTime against the lifetime less a lag window.
 * update(true, ...) asks the HTTP interface for a new token without restamping; the stamp moves
 * only when a token is set or when update is called without ping.
 */
package com.talvelio.easyeat.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvelio.easyeat.support.EEHttpInterface;

public class EESessionToken implements Parcelable {

    /**
     * Seconds taken off the server lifetime, so the token counts as expired slightly early.
     */
    private static final long LAG_WINDOW_SECS = 10L;

    private String  mToken      = null;
    private long    mLifeTime   = -1L;
    private int     mStateCode  = -1;
    private String  mStateMsg   = null;
    private long    mLastUpdateTime = -1L;



    public EESessionToken() {
    }

    public void setData(EEHttpData responseData) {
        mToken      = responseData.mToken;
        mStateCode  = responseData.mStateCode;
        mStateMsg   = responseData.mStateMsg;

        updateLifeTime(responseData.mLifeTime);
        update();
    }

    /**
     * mLastUpdateTime is kept. With the lifetime at -1, isTimedOut() reports true.
     */
    public void clear() {
        mToken      = null;
        mLifeTime   = -1L;
        mStateCode  = -1;
        mStateMsg   = null;
    }

    public String getToken() {
        return mToken;
    }

    public int getStateCode() {
        return mStateCode;
    }

    public String getStateMsg() {
        return mStateMsg;
    }

    public boolean isTimedOut() {
        // The lifetime is in seconds and the clock is in nanoseconds. For example, a lifetime of
        // 300 s expires once more than 290 s have passed since the last update. A lifetime of -1
        // makes the threshold negative, so the result is true.
        return (System.nanoTime() - mLastUpdateTime) > ((mLifeTime - LAG_WINDOW_SECS) * 1000000000);
    }

    private void updateLifeTime(int newLifeTime) {
        mLifeTime = newLifeTime;
    }

    /**
     * With ping set, httpProc must be non-null once the interval has passed. The no-arg update
     * passes false, so it never touches httpProc.
     */
    public void update(boolean ping, EEHttpInterface httpProc) {
        if (ping) {
            //  request a fresh token once 280 s have passed since the last update
            if (System.nanoTime() - mLastUpdateTime >= 280000000000L)
                httpProc.requestSessionToken(null);
        } else
            mLastUpdateTime = System.nanoTime();
    }

    public void update() {
        update(false, null);
    }





    private int mParcelData;

    /**
     * The field order must match writeToParcel, including the last-update stamp, so isTimedOut
     * keeps working after a parcel round trip.
     */
    private EESessionToken(Parcel in) {
        mToken      = in.readString();
        mLifeTime   = in.readLong();
        mStateCode  = in.readInt();
        mStateMsg   = in.readString();
        mLastUpdateTime = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mToken);
        dest.writeLong(mLifeTime);
        dest.writeInt(mStateCode);
        dest.writeString(mStateMsg);
        dest.writeLong(mLastUpdateTime);
    }

    public static final Creator<EESessionToken> CREATOR = new Creator<EESessionToken>() {
        @Override
        public EESessionToken createFromParcel(Parcel in) {
            return new EESessionToken(in);
        }

        @Override
        public EESessionToken[] newArray(int size) {
            return new EESessionToken[size];
        }
    };

}
