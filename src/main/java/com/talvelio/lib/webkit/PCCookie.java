/*
 * Represents one web cookie as seven string attributes, built by parsing a fixed-layout cookie
 * string and turned back into that layout for Android's webkit CookieManager. It is Parcelable so
 * lists of cookies can be stored in a Bundle and rebuilt, which requires writeToParcel and the
 * private Parcel constructor to keep the same field order. getCookieString produces the layout
 * initWithWebCookie expects, so its output parses back into the same fields.
 */
package com.talvelio.lib.webkit;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.CookieManager;

public class PCCookie implements Parcelable {
    private String name = "";
    private String value = "";
    private String expires = "";
    private String path = "";
    private String domain = "";
    private String httponly = "";
    private String secure = "";

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in the Parcel constructor, or fields are swapped
        // on restore.
        dest.writeString(name);
        dest.writeString(value);
        dest.writeString(expires);
        dest.writeString(path);
        dest.writeString(domain);
        dest.writeString(httponly);
        dest.writeString(secure);
    }

    /**
     * Android looks up this public static field by name to rebuild cookies from a Parcel.
     */
    public static final Creator<PCCookie> CREATOR = new Creator<PCCookie>() {
        @Override
        public PCCookie createFromParcel(Parcel in) {
            return new PCCookie(in);
        }

        @Override
        public PCCookie[] newArray(int size) {
            return new PCCookie[size];
        }
    };

    private PCCookie(Parcel in){
        name = in.readString();
        value = in.readString();
        expires = in.readString();
        path = in.readString();
        domain = in.readString();
        httponly = in.readString();
        secure = in.readString();
    }

    public PCCookie(){
    }

    /**
     * Parses by position, not by attribute name: the string needs at least six semicolon-separated
     * parts in the order name=value, expires, path, domain, httponly, secure, and parts two to
     * five must each contain =, or an ArrayIndexOutOfBoundsException is thrown; only the text
     * between their first and second = is kept. Null or empty input returns null.
     */
    public static PCCookie initWithWebCookie(String cookieData){
        PCCookie cookie = null;
        if( cookieData != null && !cookieData.isEmpty() ){
            String[] cookieComponents = cookieData.split( ";" );
            // Split at the first "=" only, so a value containing "=" is kept whole.
            String[] primaryComp = cookieComponents[0].split("=", 2);

            cookie = new PCCookie();
            cookie.name = primaryComp[0].trim();
            cookie.value = primaryComp[1].trim();
            cookie.expires = cookieComponents[1].split("=")[1].trim();
            cookie.path = cookieComponents[2].split("=")[1].trim();
            cookie.domain = cookieComponents[3].split("=")[1].trim();
            cookie.httponly = cookieComponents[4].split("=")[1].trim();
            // The sixth part is kept whole, for example secure, since it carries no value.
            cookie.secure = cookieComponents[5].trim();
        }
        return cookie;
    }

    /**
     * Example: name sid, value a=b and path / give sid=a=b; expires=...; path=/; domain=...;
     * httponly=...; followed by the secure part.
     */
    public String getCookieString(){
        return String.format(
                "%s=%s; expires=%s; path=%s; domain=%s; httponly=%s; %s",
                this.name,
                this.value,
                this.expires,
                this.path,
                this.domain,
                this.httponly,
                this.secure
        );
    }

    public void setCookieToManager( CookieManager cm ) {
        // The domain string is passed as the URL argument of setCookie.
        cm.setCookie(this.domain, getCookieString());
        // Sets the same cookie a second time with one fixed host name replaced by another in both
        // the domain and the cookie text; when the domain does not contain that host, both calls
        // set the identical cookie.
        cm.setCookie(this.domain.replace("www.sample-shop.example", "go.sample-shop.example"), getCookieString().replace("www.sample-shop.example", "go.sample-shop.example"));
    }
}
