/*
 * Collects the settings of an HTTP request (URL, method, scheme, a header map and three tri-state
 * connection flags) and copies them onto a URLConnection in applyToConnection. The setters only
 * record values, and nothing reaches a connection until applyToConnection runs, so it belongs
 * after all setters and before the connection opens. setProtocol keeps the URL's scheme in step
 * with mProtocol. setBasicAuthentication and addCookies both write into the same header map,
 * replacing any earlier Authorization or Cookie value.
 */
package com.talvelio.lib.webkit;

import android.util.Base64;

import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PCRequestProperties {
    public static final String HTTP = "http";
    public static final String HTTPS = "https";
    public static final String GET = "GET";
    public static final String POST = "POST";

    /**
     * if the value -1, then using default, if the '1' then setted to 'true', else '0' -> 'false'
     */
    private int doOutput = -1;
    /**
     * if the value -1, then using default, if the '1' then setted to 'true', else '0' -> 'false'
     */
    private int doInput = -1;
    /**
     * if the value -1, then using default, if the '1' then setted to 'true', else '0' -> 'false'
     */
    private int useCaches = -1;
    private String url;
    private String requestMethod;
    /**
     * Lowercase after setProtocol; the constructor replaces this initial value with a scheme
     * picked from the URL.
     */
    private String mProtocol = HTTP;
    /**
     * Request headers, including the Cookie header
     */
    private Map<String, String> headers = new HashMap<>();

    public PCRequestProperties(String url, String requestMethod) {
        this.url = url;
        this.requestMethod = requestMethod;
        // The scheme is matched in any case, so "HTTPS:" selects HTTPS too.
        if (url.toLowerCase(Locale.ENGLISH).startsWith("https:")) {
            setProtocol(PCRequestProperties.HTTPS);
        } else {
            setProtocol(PCRequestProperties.HTTP);
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The HashMap compares names exactly, so "cookie" and "Cookie" are separate entries; the
     * result is the replaced value, or null when the name was new.
     */
    public String setHeader(String propertyName, String propertyValue) {
        // Previous value of this header, if any
        String oldValue = headers.get(propertyName);
        // Store the header in the map
        headers.put(propertyName, propertyValue);
        return oldValue;
    }

    public String getHeader(String name) {
        return headers.get(name);
    }

    public boolean hasHeader(String name) {
        return headers.containsKey(name);
    }

    public void setDoOutput(boolean doOutput) {
        this.doOutput = doOutput ? 1 : 0;
    }

    /**
     * Only the stored value 1 reads as true, so the unset state -1 also reads as false; that is
     * why applyToConnection checks for >= 0 before calling these getters.
     */
    public boolean getDoOutput() {
        return this.doOutput > 0;
    }

    public void setDoInput(boolean doInput) {
        this.doInput = doInput ? 1 : 0;
    }

    public boolean getDoInput() {
        return this.doInput > 0;
    }

    public void setUseCaches(boolean useCaches) {
        this.useCaches = useCaches ? 1 : 0;
    }

    public boolean getUseCaches() {
        return this.useCaches > 0;
    }

    /**
     * The method is set only on an HttpURLConnection; if it rejects the method, the exception is
     * printed and the connection keeps its own method. URLConnection setters throw once the
     * connection is made, so this must run before connecting.
     */
    public void applyToConnection(URLConnection ucon) {
        if (ucon instanceof HttpURLConnection) {
            try {
                ((HttpURLConnection) ucon).setRequestMethod(requestMethod);
            } catch (ProtocolException e) {
                e.printStackTrace();
            }
        }
        // Flags still at -1 are skipped, so the connection keeps its own defaults for them.
        if (this.doOutput >= 0) {
            ucon.setDoOutput(getDoOutput());
        }
        if (this.doInput >= 0) {
            ucon.setDoInput(getDoInput());
        }
        if (this.useCaches >= 0) {
            ucon.setUseCaches(getUseCaches());
        }

        // Include headers from the map
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            ucon.setRequestProperty(entry.getKey(), entry.getValue());
        }
    }

    // Basic authentication
    public void setBasicAuthentication(String account, String password) {
        String strPass = String.format("%s:%s", account, password);
        // NO_WRAP keeps the Base64 text on one line, as a header value needs; getBytes() uses the
        // platform default charset on the "account:password" string.
        String strHeader = "Basic " + Base64.encodeToString(strPass.getBytes(), Base64.NO_WRAP);
        setHeader("Authorization", strHeader);
    }

    public void setProtocol(String protocol) {
        this.mProtocol = protocol.toLowerCase(Locale.ENGLISH);

        if (!getUrl().toLowerCase(Locale.ENGLISH).startsWith(this.mProtocol.concat(":"))) {
            setUrl(getUrl().replaceFirst("(?i)^https?:", this.mProtocol.concat(":")));
        }
    }

    public String getProtocol() {
        return mProtocol;
    }

    public void addCookies(ArrayList<PCCookie> cookies) {
        String strCookieHeader = "";
        for(PCCookie cookie : cookies) {
            // Joins the cookies with "; " and no leading separator, so cookies A and B give "A;
            // B"; an empty list sets an empty Cookie header.
            strCookieHeader = String.format(Locale.US, "%s%s", strCookieHeader.isEmpty() ? "" : strCookieHeader.concat("; "), cookie.getCookieString());
        }
        setHeader("Cookie", strCookieHeader);
    }
}
