/*
 * Part of the replacement API server (stands in for the EasyEat API server): the "zest" hashes of the
 * protocol, as the client computes them in EEHttpInterface.encryptFor / encryptFrom, and the
 * reconstruction of a request's unhashed zest string from its JSON body.
 */
package com.talvelio.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class ApiZest {
    /** The key both sides append before hashing (EEHttpInterface.mAPIZest). */
    static final String KEY = "U2FsdGVkX1+K1RkUG9U9BmlCrHiLTs+Mau2N7zfCtbHMK7Wjocl0cEf4u0Lv5A4q";

    private ApiZest() {
    }

    /** Lower-case hex digest of the UTF-8 bytes of data, like PCUtils.strToMD. */
    static String digest(String data, String algorithm) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(data.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(algorithm, e);
        }
    }

    /** Hash of a request's zest string (client: encryptFor). */
    static String forRequest(String raw) {
        return digest(digest(raw + KEY, "MD5"), "SHA-1");
    }

    /** Hash the client expects in a response (client: encryptFrom). */
    static String forResponse(String part, int stateCode, String stateMsg) {
        return digest(digest(part + stateCode + stateMsg + KEY, "SHA-1"), "MD5");
    }

    /**
     * The unhashed zest string of a request of the given type (the client's names of
     * EERequestType).
     */
    static String requestRaw(String type, JsonObject req, String body) {
        String part;
        switch (type) {
            case "TOKEN": part = s(req, "appId") + s(req, "device") + s(req, "deviceOS"); break;
            case "GETPARAMS": part = raw(body, "parametersList"); break;
            case "SETCLIENTPARAMS": part = s(req, "gcmID"); break;
            case "LOGIN": part = s(req, "login") + s(req, "passw"); break;
            case "LINK_ACCOUNT": part = s(req, "googleId"); break;
            case "GOOGLELOGIN": part = s(req, "login") + s(req, "GooglePlusID"); break;
            case "FACEBOOKLOGIN": part = s(req, "login") + s(req, "FaceBookID"); break;
            case "VOUCHER": part = s(req, "sVoucherNumber"); break;
            case "CHECKORDER": part = s(req, "oNumber"); break;
            case "ERROR": part = s(req, "errorCode") + s(req, "errorMsg"); break;
            case "SETPROFILE": part = raw(body, "profile"); break;
            case "GETMAKSEKESKUSOPTIONS": part = s(req, "sAmount") + s(req, "sCurrency") + s(req, "sCountry"); break;
            case "PAYMENT":
                part = s(req, "pType") + s(req, "purchase_uuid") + s(req, "oTerm") + s(req, "oAmount")
                       + s(req, "uVoucher") + s(req, "pMaksekeskusPaymentType");
                break;
            case "CREATEORDER": {
                // the client hashes Float.toString(price) but its JSON prints 5.0f as 5
                String amount = s(req, "oAmount");
                try {
                    amount = Float.toString(Float.parseFloat(amount));
                } catch (NumberFormatException ignored) {
                }
                part = s(req, "pType") + s(req, "oTerm") + amount + s(req, "cur_code") + s(req, "uVoucher")
                       + s(req, "productID") + s(req, "purchaseTime") + s(req, "purchaseToken");
                break;
            }
            case "REGISTER": {
                // gender and birthday are "" in the hash when not sent
                String tail = opt(req, "birthday") + opt(req, "gender") + s(req, "termsandcondition") + s(req, "social");
                part = s(req, "login") + s(req, "passw") + s(req, "first_name") + s(req, "last_name") + tail;
                break;
            }
            default: part = ""; break;
        }
        String token = "TOKEN".equals(type) ? "" : s(req, "sToken");
        return s(req, "appName") + part + token + s(req, "deviceUID") + s(req, "reqTime");
    }

    /** A value as Java string concatenation gives it on the client: absent or null is "null". */
    static String s(JsonObject req, String key) {
        JsonElement e = req.get(key);
        if (e == null || e.isJsonNull())
            return "null";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String opt(JsonObject req, String key) {
        return req.has(key) ? s(req, key) : "";
    }

    /**
     * The exact text of a top-level value of a JSON object body, as the client's org.json wrote it
     * (the client hashes nested objects and arrays in that form); "null" when the key is absent. In
     * compact JSON, a quote-key-quote-colon run can only be a key, and the top-level ones come first here.
     */
    static String raw(String body, String key) {
        int start = body.indexOf("\"" + key + "\":");
        if (start < 0)
            return "null";
        start += key.length() + 3;
        return body.substring(start, skipValue(body, start));
    }

    /** Index just past the string literal that starts at i. */
    private static int skipString(String text, int i) {
        for (int j = i + 1; j < text.length(); j++) {
            if (text.charAt(j) == '\\')
                j++;
            else if (text.charAt(j) == '"')
                return j + 1;
        }
        return text.length();
    }

    /** Index just past the JSON value that starts at i. */
    private static int skipValue(String text, int i) {
        int depth = 0;
        for (int j = i; j < text.length(); j++) {
            char c = text.charAt(j);
            if (c == '"') {
                j = skipString(text, j) - 1;
                if (depth == 0)
                    return j + 1;
            }
            else if (c == '{' || c == '[')
                depth++;
            else if (c == '}' || c == ']') {
                if (depth == 0)
                    return j;
                if (--depth == 0)
                    return j + 1;
            }
            else if (c == ',' && depth == 0)
                return j;
        }
        return text.length();
    }
}
