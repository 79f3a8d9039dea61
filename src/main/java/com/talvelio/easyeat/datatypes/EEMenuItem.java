/*
 * Describes one menu entry: its position, title, target URL, and whether it opens externally. The
 * fields are fixed at construction and copied through a parcel in a fixed order.
 */
package com.talvelio.easyeat.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

public class EEMenuItem implements Parcelable {

    private int index;
    private String title;
    private String url;
    private boolean external;


    public EEMenuItem(int index, String title, String url, boolean external) {
        this.index = index;
        this.title = title;
        this.url = url;
        this.external = external;
    }

    /**
     * The three-argument form always makes an internal entry.
     */
    public EEMenuItem(int index, String title, String url) {
        this.index = index;
        this.title = title;
        this.url = url;
        external = false;
    }

    public int getIndex() {
        return index;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isExternal() {
        return external;
    }





    //	Methods' bodies, for "Parcelable"-realization.



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeString(title);
        dest.writeString(url);
        // Parcel has no boolean write here, so the flag travels as 1 or 0.
        dest.writeInt(external ? 1 : 0);
    }

    /**
     * The read order must mirror writeToParcel exactly: int, string, string, int.
     */
    private EEMenuItem(Parcel in) {
        index = in.readInt();
        title = in.readString();
        url = in.readString();
        // Any positive int counts as external; writeToParcel only ever writes 1 or 0.
        external = (in.readInt() > 0) ? true : false;
    }

    public static final Creator<EEMenuItem> CREATOR = new Creator<EEMenuItem>() {
        @Override
        public EEMenuItem createFromParcel(Parcel in) {
            return new EEMenuItem(in);
        }

        @Override
        public EEMenuItem[] newArray(int size) {
            return new EEMenuItem[size];
        }
    };

}
