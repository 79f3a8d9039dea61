/*
 * Stands in for the EasyEat API server, the bank's payment page and the push-notification API, which
 * are not reachable here. Speaks the protocol the client code speaks (EEHttpInterface, EEHttpData and
 * the datatypes, PCNotificationStatistics, PCNotificationUtils, PCGCMManager): checks each request's
 * zest hash and session token, answers from the request and its in-memory state (devices, sessions,
 * users, profiles, orders), and signs each answer as the client checks it. Initial data (offers,
 * vouchers, allergies, banks, strings, parameters, users) comes from stubs/server-data.json, or from the
 * file named by the system property easyeat.server.data.
 */
package com.talvelio.stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Serves one loopback HttpServer on a pool of four threads, with its state in memory only.
 * handle() sends /bank/ paths to bankPage, answers any .png with a one-colour picture and any .pdf
 * with a fixed document, and takes every other POST by its last path segment: names found in
 * METHODS, compared lower-cased, go through resolveType to answer, and the rest go to
 * notification. answer() checks the request zest, then, for all types but ERROR and TOKEN, a
 * session that is still fresh and bound to the sender's deviceUID; some types also need the
 * device's logged-in user. envelope() then adds the state and signs the reply.
 */
public class ApiServer {
    /** Method names (lower case: the client may lower-case a whole URL) to the client's request types. */
    private static final Map<String, String> METHODS = new HashMap<>();
    static {
        String[] pairs = {
            "apiDevice.register", "TOKEN", "apiDevice.getParams", "GETPARAMS", "apiDevice.setClientParams", "SETCLIENTPARAMS",
            "apiLanguage.getAll", "LOCALE", "apiUser.register", "REGISTER", "apiUser.login", "LOGIN",
            "apiUser.loginBySocialLink", "SOCIALLOGIN", "apiUser.linkAccount", "LINK_ACCOUNT", "apiUser.logout", "LOGOUT",
            "apiUserManager.getUserProfile", "GETPROFILE", "apiUserManager.setUserProfile", "SETPROFILE",
            "apiUserReceipt.getReceipts", "GETRECEIPTS", "apiPayment.getOffers", "OFFERS",
            "apiPayment.getMaksekeskusPaymentMethods", "GETMAKSEKESKUSOPTIONS", "apiPayment.checkVoucher", "VOUCHER",
            "apiPayment.createOrder", "ORDER", "apiPayment.checkOrder", "CHECKORDER", "apiPayment.getGPBItemsID", "GETGPBITEMS",
            "apiErrors.set", "ERROR"
        };
        for (int i = 0; i < pairs.length; i += 2)
            METHODS.put(pairs[i].toLowerCase(Locale.ROOT), pairs[i + 1]);
    }
    /** PCNotificationConfig.GCM_TOKEN_API; every other unknown method is a notification answer or statistic. */
    private static final String GCM_TOKEN_API = "notification.gcmUpdateToken";
    private static final String API_PATH = "/api/";
    private static final String BANK_PATH = "/bank/";
    private static final String PDF = "%PDF-1.0\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj 2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj "
            + "3 0 obj<</Type/Page/MediaBox[0 0 3 3]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n";
    private static final String[] PROFILE_FLOATS = {"Weight", "Height", "WaistSize"};
    private static final String[] PROFILE_INTS = {"FatPercentage", "TrainingTime", "GoalID"};
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Device {
        String appId, name, os, pushToken, login;
    }

    private static final class Session {
        final String deviceUid;
        long lastUsed = System.currentTimeMillis();
        Session(String deviceUid) {
            this.deviceUid = deviceUid;
        }
    }

    private static final class User {
        int id;
        String login, passHash, firstName, lastName, googleAccount;   // the linked Google account, or null
        long paidUntil;
        final JsonObject profile = new JsonObject();
        final Set<String> allergies = new HashSet<>();
        final Set<String> usedVouchers = new HashSet<>();
    }

    private static final class Order {
        String id, login, kind, ref, currency, state = "pending";
        int term;
        float amount;
        final long created = System.currentTimeMillis();
    }

    /** The answer being built: response fields, state code and message, and a Set-Cookie header. */
    private static final class Reply {
        final String type;
        final JsonObject resp = new JsonObject();
        int code = 100;
        String msg = "OK";
        String cookie;
        Reply(String type) {
            this.type = type;
        }
        Reply set(int code, String msg) {
            this.code = code;
            this.msg = msg;
            return this;
        }
    }

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(4);
    private final JsonObject mData;
    private final int mTokenLifetime, mOrderLifetime, mCookieLifetime;
    private final List<String> mLog = new ArrayList<>();
    private final Map<String, Device> mDevices = new HashMap<>();
    private final Map<String, Session> mSessions = new HashMap<>();
    private final Map<String, User> mUsers = new HashMap<>();
    private final Map<String, Order> mOrders = new HashMap<>();
    private final List<JsonObject> mErrors = new ArrayList<>();
    private final List<JsonObject> mNotifications = new ArrayList<>();

    private ApiServer(HttpServer server, JsonObject data) {
        mServer = server;
        mData = data;
        mTokenLifetime = data.get("tokenLifetime").getAsInt();
        mOrderLifetime = data.get("orderLifetime").getAsInt();
        mCookieLifetime = data.get("cookieLifetime").getAsInt();
        for (JsonElement e : array("users")) {
            JsonObject u = e.getAsJsonObject();
            User user = addUser(u.get("login").getAsString(), encryptPassword(u.get("password").getAsString()),
                                u.get("firstName").getAsString(), u.get("lastName").getAsString());
            if (u.has("paidMonths"))
                grantPaid(user, u.get("paidMonths").getAsInt());
            if (u.has("googleAccount"))
                user.googleAccount = key(u.get("googleAccount").getAsString());
        }
    }

    /** Starts a server on the loopback address; port 0 takes any free port. */
    public static ApiServer start(int port) {
        String dataPath = System.getProperty("easyeat.server.data", "stubs/server-data.json");
        try {
            JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8))
                                        .getAsJsonObject();
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ApiServer api = new ApiServer(server, data);
            server.createContext("/", api::handle);
            server.setExecutor(api.mExecutor);
            server.start();
            return api;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.getBaseUrl());
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The value for RuntimeFlags.URL_API: the client appends the method name to it. */
    public String getBaseUrl() {
        return origin() + API_PATH;
    }

    //======================================== accessors for tests
    /** Method names received, in order. */
    public List<String> getLog() {
        synchronized (mLog) {
            return new ArrayList<>(mLog);
        }
    }

    /** The user's profile as GETPROFILE sends it, or null for an unknown login. */
    public synchronized JsonObject getUserProfile(String login) {
        User user = mUsers.get(key(login));
        return (user != null) ? profileOf(user) : null;
    }

    public synchronized boolean isUserPaid(String login) {
        User user = mUsers.get(key(login));
        return (user != null) && isPaid(user);
    }

    /** The Google account linked to the user (LINK_ACCOUNT or the seed data), or null. */
    public synchronized String getGoogleAccount(String login) {
        User user = mUsers.get(key(login));
        return (user != null) ? user.googleAccount : null;
    }

    /** The push token the device sent (SETCLIENTPARAMS or a token refresh), or null. */
    public synchronized String getPushToken(String deviceUid) {
        Device device = mDevices.get(deviceUid);
        return (device != null) ? device.pushToken : null;
    }

    /** ERROR reports received: the request fields plus "zestValid". */
    public synchronized List<JsonObject> getErrors() {
        return new ArrayList<>(mErrors);
    }

    /** Bodies posted to the notification API, each plus "method". */
    public synchronized List<JsonObject> getNotifications() {
        return new ArrayList<>(mNotifications);
    }

    //======================================== HTTP
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith(BANK_PATH)) {
                bankPage(ex, path.substring(BANK_PATH.length()));
                return;
            }
            if (path.endsWith(".png")) {    // a picture a web page shows, its size in its name: /pictures/300x600.png
                String[] size = path.substring(path.lastIndexOf('/') + 1, path.length() - 4).split("x");
                send(ex, 200, "image/png", icon(path, Integer.parseInt(size[0]), Integer.parseInt(size[1])));
                return;
            }
            if (path.endsWith(".pdf")) {    // a PDF a web page links to (any name): a minimal one-page document
                send(ex, 200, "application/pdf", PDF.getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            String method = path.substring(path.lastIndexOf('/') + 1);     // "/api/apiUser.login"
            if (!"POST".equals(ex.getRequestMethod()) || method.isEmpty()) {
                send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
                System.out.println("WEB " + ex.getRequestMethod() + " " + path + " -> 404");
                return;
            }
            synchronized (mLog) {
                mLog.add(method);
            }
            String type = METHODS.get(method.toLowerCase(Locale.ROOT));
            // the client writes its body with DataOutputStream.writeBytes: one byte a char
            String body = new String(ex.getRequestBody().readAllBytes(),
                                     (type != null) ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
            JsonObject req = parseObject(body);
            Reply reply;
            if (type == null)
                reply = notification(method, req);
            else if (req == null)
                reply = new Reply(type).set(406, "Malformed request");
            else
                reply = answer(resolveType(type, req), req, body);
            if (reply.cookie != null)
                ex.getResponseHeaders().add("Set-Cookie", reply.cookie);
            String json = envelope(reply, (req != null) ? req : new JsonObject());
            send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            System.out.println("API " + method + " -> " + reply.code);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    private static JsonObject parseObject(String body) {
        try {
            JsonElement e = JsonParser.parseString(body);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Shared endpoints: social login by the id key sent, createOrder by its payment type. */
    private static String resolveType(String type, JsonObject req) {
        if (type.equals("SOCIALLOGIN"))
            return req.has("FaceBookID") ? "FACEBOOKLOGIN" : "GOOGLELOGIN";
        if (type.equals("ORDER"))
            return "maksekeskus".equals(ApiZest.s(req, "pType")) ? "PAYMENT" : "CREATEORDER";
        return type;
    }

    /** {"response":{...}} with stateCode, stateMsg and the zest the client's isValidResponse computes. */
    private static String envelope(Reply r, JsonObject req) {
        JsonObject resp = r.resp;
        boolean voucherField = resp.has("sAmount") || resp.has("sPercentage") || resp.has("sTerm") || resp.has("sMessage");
        if (r.type.equals("VOUCHER") && !voucherField)
            resp.addProperty("sMessage", r.msg);    // a VOUCHER answer without one logs the user out
        resp.addProperty("stateCode", r.code);
        resp.addProperty("stateMsg", r.msg);
        String tok = ApiZest.s(req, "sToken");
        if (tok.isEmpty())
            tok = "null";                           // the client sends "" for a null token
        String part;
        switch (r.type) {
            case "TOKEN":
                part = ApiZest.s(resp, "sToken") + (resp.has("tLifeTime") ? resp.get("tLifeTime").getAsInt() : -1);
                break;
            case "VOUCHER":
                part = tok + voucherPart(resp, r.code);
                break;
            case "PAYMENT":
                part = resp.has("oNumber") ? tok + ApiZest.s(resp, "oNumber") + ApiZest.s(resp, "url") : tok;
                break;
            default:
                part = tok;
        }
        resp.addProperty("zest", ApiZest.forResponse(part, r.code, r.msg));
        JsonObject root = new JsonObject();
        root.add("response", resp);
        return GSON.toJson(root);
    }

    /** The hashed part of a VOUCHER answer, by the voucher type the client derives (EEHttpData.voucherIdentify). */
    private static String voucherPart(JsonObject resp, int code) {
        boolean amount = resp.has("sAmount"), percent = resp.has("sPercentage");
        if ((code == 420 && (amount || percent)) || (!resp.has("sTerm") && !resp.has("sMessage") && (amount || percent)))
            return (amount ? ApiZest.s(resp, "sAmount") : "") + (percent ? ApiZest.s(resp, "sPercentage") : "");
        return resp.has("sTerm") ? ApiZest.s(resp, "sTerm") : ApiZest.s(resp, "sMessage");
    }

    //======================================== API methods
    private synchronized Reply answer(String type, JsonObject req, String body) {
        Reply r = new Reply(type);
        String zest = ApiZest.s(req, "zest");
        String raw = ApiZest.requestRaw(type, req, body);
        boolean zestOk = ApiZest.forRequest(raw).equals(zest);
        if (type.equals("ERROR")) {
            JsonObject error = req.deepCopy();
            error.addProperty("zestValid", zestOk);
            mErrors.add(error);
            return zestOk ? r.set(100, "Error recorded") : r.set(403, "Request hash mismatch");
        }
        if (!zestOk) {
            System.out.println("ZEST " + type + " mismatch: server raw " + raw + ", client RAW " + ApiZest.s(req, "RAW"));
            return r.set(403, "Request hash mismatch");
        }
        if (type.equals("TOKEN"))
            return token(req, r);
        String token = ApiZest.s(req, "sToken");
        Session session = mSessions.get(token);
        long now = System.currentTimeMillis();
        if ((session != null) && (now - session.lastUsed > mTokenLifetime * 1000L)) {
            mSessions.remove(token);
            session = null;
        }
        if ((session == null) || !session.deviceUid.equals(ApiZest.s(req, "deviceUID")))
            return r.set(203, "Invalid or expired session token");
        session.lastUsed = now;                     // sliding expiry
        Device device = mDevices.get(session.deviceUid);
        User user = (device.login != null) ? mUsers.get(device.login) : null;

        switch (type) {
            case "GETPARAMS": return params(req, r);
            case "LOCALE":
                r.resp.add("strings", mData.get("strings").deepCopy());
                return r.set(100, "Strings of " + mData.getAsJsonObject("strings").size() + " languages");
            case "SETCLIENTPARAMS":
                device.pushToken = ApiZest.s(req, "gcmID");
                return r.set(100, "Client parameters saved");
            case "REGISTER": return register(req, r);
            case "LOGIN": {
                User found = mUsers.get(key(ApiZest.s(req, "login")));
                if ((found == null) || !found.passHash.equals(ApiZest.s(req, "passw")))
                    return r.set(402, "Unknown e-mail or wrong password");
                return login(device, found, r);
            }
            case "GOOGLELOGIN":
            case "FACEBOOKLOGIN": {                 // by e-mail: the social id sent is not reliable
                User found = mUsers.get(key(ApiZest.s(req, "login")));
                return (found != null) ? login(device, found, r) : r.set(402, "No user with this e-mail");
            }
            case "LOGOUT":
                device.login = null;
                r.cookie = mData.get("cookieName").getAsString() + "=; Max-Age=0; Path=/";
                return r.set(100, (user != null) ? "Logged out" : "Not logged in");
            case "OFFERS": {
                JsonArray offers = array("offers").deepCopy();
                r.resp.add("offers", offers);
                return offers.size() > 0 ? r.set(100, offers.size() + " offers") : r.set(204, "No offers");
            }
            case "GETMAKSEKESKUSOPTIONS": return paymentMethods(req, r);
            case "GETGPBITEMS":
                r.resp.add("GPBItems", skus());
                return r.set(100, skus().size() + " products");
            case "VOUCHER": return voucher(req, user, r);
            default:
                break;
        }
        if (user == null)
            return r.set(402, "Not logged in");
        switch (type) {
            case "LINK_ACCOUNT": {
                String account = key(ApiZest.s(req, "googleId"));
                for (User other : mUsers.values())
                    if ((other != user) && account.equals(other.googleAccount)) {
                        r.resp.addProperty("googleId", -1);
                        return r.set(414, "This Google account is linked to another user");
                    }
                user.googleAccount = account;
                r.resp.addProperty("googleId", user.id);
                return r.set(100, "Account linked");
            }
            case "GETPROFILE":
                r.resp.add("profile", profileOf(user));
                return r.set(100, "Profile");
            case "SETPROFILE": return setProfile(req, user, r);
            case "GETRECEIPTS": return r.set(100, "Receipts");
            case "PAYMENT": return payment(req, user, r);
            case "CHECKORDER": return checkOrder(req, user, r);
            case "CREATEORDER": return playOrder(req, user, r);
            default: return r.set(404, "Unknown method");
        }
    }

    private Reply token(JsonObject req, Reply r) {
        String deviceUid = ApiZest.s(req, "deviceUID");
        Device device = mDevices.computeIfAbsent(deviceUid, k -> new Device());   // keeps its login over restarts
        device.appId = ApiZest.s(req, "appId");
        device.name = ApiZest.s(req, "device");
        device.os = ApiZest.s(req, "deviceOS");
        String token = randomHex(16);
        mSessions.put(token, new Session(deviceUid));
        r.resp.addProperty("sToken", token);
        r.resp.addProperty("tLifeTime", mTokenLifetime);
        return r.set(100, "Session started");
    }

    private Reply params(JsonObject req, Reply r) {
        JsonObject params = new JsonObject();
        JsonElement names = req.get("parametersList");
        if ((names != null) && names.isJsonArray())
            for (JsonElement name : names.getAsJsonArray()) {
                JsonElement value = param(name.getAsString());
                if (value != null)
                    params.add(name.getAsString(), value);
            }
        r.resp.add("APIparams", params);
        return r.set(100, params.size() + " parameters");
    }

    private JsonElement param(String name) {
        JsonObject strings = mData.getAsJsonObject("strings");
        switch (name) {
            case "api_android_app_setting_last_localization":
                return new JsonPrimitive(ApiZest.digest(strings.toString(), "MD5").substring(0, 12));
            case "api_setting_supported_locales":
                return new JsonPrimitive(String.join(",", strings.keySet()));
            case "api_android_app_setting_domains": {
                JsonArray domains = array("domains").deepCopy();
                if (!domains.contains(new JsonPrimitive(host())))
                    domains.add(host());
                return domains;
            }
            default: {
                JsonElement value = mData.getAsJsonObject("params").get(name);
                return (value != null) ? value.deepCopy() : null;
            }
        }
    }

    private Reply register(JsonObject req, Reply r) {
        String login = ApiZest.s(req, "login").trim();
        String password = ApiZest.s(req, "passw");
        boolean social = "1".equals(ApiZest.s(req, "social"));
        if (!req.has("login") || !login.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return r.set(413, "Invalid e-mail address");
        if (!social && password.length() < 6)
            return r.set(412, "The password must have at least 6 characters");
        if (mUsers.containsKey(key(login)))
            return r.set(411, "This e-mail is already registered");
        User user = addUser(login, encryptPassword(password), ApiZest.s(req, "first_name"), ApiZest.s(req, "last_name"));
        if (req.has("gender"))
            user.profile.addProperty("Sex", ApiZest.s(req, "gender"));
        if (req.has("birthday"))
            user.profile.addProperty("BirthDate", ApiZest.s(req, "birthday"));
        return r.set(100, "User registered");
    }

    /** Logs the device in: 100 when paid, 401 when not; both carry the login cookie the client applies. */
    private Reply login(Device device, User user, Reply r) {
        device.login = key(user.login);
        String name = mData.get("cookieName").getAsString();
        String value = randomHex(16);
        String expires = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(mCookieLifetime));
        JsonObject cookie = new JsonObject();
        cookie.addProperty("name", name);
        cookie.addProperty("value", value);
        cookie.addProperty("expires", expires);
        cookie.addProperty("path", "/");
        cookie.addProperty("domain", array("domains").get(0).getAsString()); // the web pages' domain
        cookie.addProperty("httponly", "true");
        cookie.addProperty("secure", "");
        JsonArray cookies = new JsonArray();
        cookies.add(cookie);
        r.resp.add("authCookie", cookies);
        r.cookie = name + "=" + value + "; Expires=" + expires + "; Path=/; HttpOnly";
        r.resp.addProperty("webUserId", String.valueOf(user.id));
        r.resp.addProperty("googleId", (user.googleAccount != null) ? user.id : 0);
        return isPaid(user) ? r.set(100, "Logged in") : r.set(401, "Logged in, no active subscription");
    }

    private Reply setProfile(JsonObject req, User user, Reply r) {
        JsonElement sent = req.get("profile");
        if ((sent == null) || !sent.isJsonObject())
            return r.set(406, "No profile data");
        JsonObject changes = sent.getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : changes.entrySet())
            if (!validProfileValue(e.getKey(), e.getValue()))
                return r.set(406, "Invalid profile value: " + e.getKey());
        for (String k : new String[] {"BirthDate", "Sex"})
            if (changes.has(k))
                user.profile.addProperty(k, changes.get(k).getAsString());
        for (String k : PROFILE_FLOATS)
            if (changes.has(k))
                user.profile.addProperty(k, changes.get(k).getAsFloat());
        for (String k : PROFILE_INTS)
            if (changes.has(k))
                user.profile.addProperty(k, changes.get(k).getAsInt());
        if (changes.has("AllergyList")) {
            user.allergies.clear();
            for (JsonElement allergy : array("allergies"))
                if (changes.getAsJsonArray("AllergyList").contains(allergy.getAsJsonObject().get("uuid")))
                    user.allergies.add(allergy.getAsJsonObject().get("uuid").getAsString());
        }
        return r.set(100, "Profile saved");
    }

    private static boolean validProfileValue(String key, JsonElement v) {
        boolean string = v.isJsonPrimitive() && v.getAsJsonPrimitive().isString();
        boolean number = v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber() && (v.getAsDouble() >= 0);
        switch (key) {
            case "BirthDate": return string && v.getAsString().matches("\\d{4}-\\d{2}-\\d{2}");
            case "Sex": return string && (v.getAsString().equals("MAN") || v.getAsString().equals("WOMAN"));
            case "Weight": case "Height": case "WaistSize": return number;
            case "FatPercentage": case "TrainingTime": case "GoalID": return number && (v.getAsDouble() == Math.rint(v.getAsDouble()));
            case "AllergyList":
                if (!v.isJsonArray())
                    return false;
                for (JsonElement e : v.getAsJsonArray())
                    if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString())
                        return false;
                return true;
            default: return true;                   // unknown keys are ignored
        }
    }

    private Reply paymentMethods(JsonObject req, Reply r) {
        JsonArray banks = new JsonArray();
        for (JsonElement e : array("banks")) {
            JsonObject bank = e.getAsJsonObject();
            if (contains(bank.getAsJsonArray("countries"), ApiZest.s(req, "sCountry"))
                && contains(bank.getAsJsonArray("currencies"), ApiZest.s(req, "sCurrency"))) {
                JsonObject way = new JsonObject();
                way.addProperty("type", bank.get("type").getAsString());
                way.addProperty("image_link", origin() + BANK_PATH + "icon/" + bank.get("type").getAsString() + ".png");
                banks.add(way);
            }
        }
        r.resp.add("banks", banks);
        return r.set(100, banks.size() + " payment methods");
    }

    private Reply voucher(JsonObject req, User user, Reply r) {
        String code = ApiZest.s(req, "sVoucherNumber").trim();
        JsonObject voucher = findVoucher(code);
        if (voucher == null)
            return r.set(410, "The voucher code " + code + " is not valid");
        if (voucher.has("term")) {
            if (user == null)
                return r.set(410, "Log in to use this voucher");
            if (!user.usedVouchers.add(key(code)))
                return r.set(410, "You have already used this voucher");
            grantPaid(user, voucher.get("term").getAsInt());
            r.resp.addProperty("sTerm", voucher.get("term").getAsString());
            return r.set(421, "Free access granted");
        }
        if (voucher.has("message")) {
            r.resp.addProperty("sMessage", voucher.get("message").getAsString());
            return r.set(422, "Voucher message");
        }
        if (voucher.has("amount"))
            r.resp.addProperty("sAmount", voucher.get("amount").getAsString());
        if (voucher.has("percentage"))
            r.resp.addProperty("sPercentage", voucher.get("percentage").getAsString());
        return r.set(420, "Discount voucher");
    }

    private Reply payment(JsonObject req, User user, Reply r) {
        JsonObject offer = null;
        for (JsonElement e : array("offers")) {
            JsonObject o = e.getAsJsonObject();
            if (req.has("purchase_uuid") ? o.get("purchase_uuid").getAsString().equals(ApiZest.s(req, "purchase_uuid"))
                                         : o.get("term").getAsString().equals(ApiZest.s(req, "oTerm")))
                offer = o;
        }
        if (offer == null)
            return r.set(504, "Unknown offer");
        float price = offer.get("amount").getAsFloat();
        if (Math.abs(parseFloat(ApiZest.s(req, "oAmount"), -1f) - price) > 0.005f)
            return r.set(504, "The amount does not match the offer");
        String bank = ApiZest.s(req, "pMaksekeskusPaymentType");
        boolean knownBank = bank.isEmpty();
        for (JsonElement e : array("banks"))
            knownBank |= e.getAsJsonObject().get("type").getAsString().equals(bank);
        if (!knownBank)
            return r.set(504, "Unknown payment method");
        String code = ApiZest.s(req, "uVoucher").trim();
        if (!code.isEmpty() && !code.equals("null")) {
            JsonObject voucher = findVoucher(code);
            if (voucher == null)
                return r.set(504, "The voucher code " + code + " is not valid");
            if (voucher.has("amount"))
                price -= parseFloat(voucher.get("amount").getAsString(), 0f);
            if (voucher.has("percentage"))
                price *= 1f - parseFloat(voucher.get("percentage").getAsString(), 0f) / 100f;
            price = Math.max(0f, Math.round(price * 100f) / 100f);
        }
        int term = offer.get("term").getAsInt();
        if (price == 0f) {
            grantPaid(user, term);
            return r.set(501, "Order paid by voucher");
        }
        Order order = addOrder(user, "bank", bank, term, price, offer.get("currency").getAsString());
        r.resp.addProperty("oNumber", order.id);
        r.resp.addProperty("url", origin() + BANK_PATH + order.id);
        for (JsonElement e : array("banks"))    // a bank marked "form" takes the order's data posted to its page
            if (e.getAsJsonObject().get("type").getAsString().equals(bank) && e.getAsJsonObject().has("form"))
                r.resp.addProperty("json", String.format(Locale.US, "{\"order\":\"%s\",\"amount\":\"%.2f\",\"currency\":\"%s\"}",
                                                         order.id, order.amount, order.currency));
        return r.set(502, "Order created, waiting for the bank");
    }

    private Reply checkOrder(JsonObject req, User user, Reply r) {
        Order order = mOrders.get(ApiZest.s(req, "oNumber"));
        if ((order == null) || !order.login.equals(key(user.login)))
            return r.set(504, "Unknown order");
        expire(order);
        switch (order.state) {
            case "paid": return r.set(501, "Payment accepted");
            case "expired": return r.set(508, "Payment expired");
            default: return r.set(505, "Payment pending");
        }
    }

    /** A Google Play Billing subscription: registers the purchase and makes the user paid. */
    private Reply playOrder(JsonObject req, User user, Reply r) {
        String product = ApiZest.s(req, "productID");
        String purchaseToken = ApiZest.s(req, "purchaseToken");
        if (!skus().contains(new JsonPrimitive(product)))
            return r.set(512, "Product " + product + " is not sold here");
        if (purchaseToken.isEmpty() || purchaseToken.equals("null"))
            return r.set(504, "No purchase token");
        for (Order order : mOrders.values())
            if (order.kind.equals("gpb") && order.ref.equals(purchaseToken)) {
                if (!order.login.equals(key(user.login)))
                    return r.set(509, "This subscription belongs to another user");
                return r.set(100, "Subscription already registered");
            }
        int term = Math.max(1, (int) parseFloat(ApiZest.s(req, "oTerm"), 1f));
        Order order = addOrder(user, "gpb", purchaseToken, term, parseFloat(ApiZest.s(req, "oAmount"), 0f),
                               ApiZest.s(req, "cur_code"));
        order.state = "paid";
        grantPaid(user, term);
        return r.set(100, "Subscription registered");
    }

    /** Posts of the lib's notification code: token refreshes, statistics and notification answers. */
    private synchronized Reply notification(String method, JsonObject req) {
        Reply r = new Reply("NOTIFICATION");
        if (req == null)
            return r.set(406, "Malformed request");
        JsonObject record = req.deepCopy();
        record.addProperty("method", method);
        mNotifications.add(record);
        if (method.equalsIgnoreCase(GCM_TOKEN_API)) {
            Device device = mDevices.get(ApiZest.s(req, "deviceUID"));
            if (device != null)
                device.pushToken = ApiZest.s(req, "new");
            return r.set(100, (device != null) ? "Push token updated" : "Unknown device");
        }
        return r.set(100, "Recorded");
    }

    //======================================== bank pages
    /** GET /bank/<order>: the bank's page for the order; /bank/<order>/pay pays it; /bank/icon/<type>.png. */
    private synchronized void bankPage(HttpExchange ex, String rest) throws IOException {
        if (rest.startsWith("icon/")) {
            send(ex, 200, "image/png", icon(rest.substring(5), 48, 48));
            return;
        }
        String[] parts = rest.split("/");
        Order order = mOrders.get(parts[0]);
        String html;
        int status = 200;
        if ((order == null) || !order.kind.equals("bank")) {
            status = 404;
            html = "<p id=\"state\">Unknown order.</p>";
        }
        else {
            expire(order);
            // Opening the pay link is all it takes: a pending order becomes paid and its user's
            // paid time grows, with no payment data asked for, where a bank's own page takes the
            // payment itself.
            if ((parts.length > 1) && parts[1].equals("pay") && order.state.equals("pending")) {
                order.state = "paid";
                grantPaid(mUsers.get(order.login), order.term);
            }
            html = String.format(Locale.US, "<h1>%s</h1><p>Order %s: %.2f %s, %d month(s)</p>",
                                 order.ref.isEmpty() ? "Bank" : order.ref.toUpperCase(Locale.ROOT), order.id,
                                 order.amount, order.currency, order.term);
            switch (order.state) {
                case "paid": html += "<p id=\"state\">Payment accepted. You can return to the app.</p>"; break;
                case "expired": html += "<p id=\"state\">This payment order has expired.</p>"; break;
                default: html += String.format(Locale.US, "<p><a id=\"pay\" href=\"%s%s/pay\">Pay %.2f %s</a></p>",
                                               BANK_PATH, order.id, order.amount, order.currency);
            }
        }
        html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Bank payment</title></head><body>" + html + "</body></html>";
        send(ex, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        System.out.println("WEB GET " + BANK_PATH + rest + " -> " + status);
    }

    /** A picture in a colour of its name (a bank's icon: a small square). */
    private static byte[] icon(String name, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(name.hashCode() & 0xffffff).getRGB();
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    //======================================== state helpers
    private User addUser(String login, String passHash, String firstName, String lastName) {
        User user = new User();
        user.id = mUsers.size() + 1;
        user.login = login;
        user.passHash = passHash;
        user.firstName = firstName;
        user.lastName = lastName;
        user.profile.addProperty("BirthDate", "1900-01-01");
        user.profile.addProperty("Sex", "");
        for (String k : PROFILE_FLOATS)
            user.profile.addProperty(k, 0f);
        for (String k : PROFILE_INTS)
            user.profile.addProperty(k, 0);
        mUsers.put(key(login), user);
        return user;
    }

    private Order addOrder(User user, String kind, String ref, int term, float amount, String currency) {
        Order order = new Order();
        order.id = String.format(Locale.US, "EE%06d", mOrders.size() + 1);
        order.login = key(user.login);
        order.kind = kind;
        order.ref = ref;
        order.term = term;
        order.amount = amount;
        order.currency = currency;
        mOrders.put(order.id, order);
        return order;
    }

    private void expire(Order order) {
        if (order.state.equals("pending") && (System.currentTimeMillis() - order.created > mOrderLifetime * 1000L))
            order.state = "expired";
    }

    /** Extends the user's paid time by the given months, from now or from its current end. */
    private static void grantPaid(User user, int months) {
        long from = Math.max(System.currentTimeMillis(), user.paidUntil);
        user.paidUntil = ZonedDateTime.ofInstant(Instant.ofEpochMilli(from), ZoneOffset.UTC).plusMonths(months).toInstant().toEpochMilli();
    }

    private static boolean isPaid(User user) {
        return user.paidUntil > System.currentTimeMillis();
    }

    /** The profile as GETPROFILE sends it: stored values plus every allergy with its "selected" flag. */
    private JsonObject profileOf(User user) {
        JsonObject profile = user.profile.deepCopy();
        JsonArray allergies = new JsonArray();
        for (JsonElement e : array("allergies")) {
            JsonObject allergy = e.getAsJsonObject().deepCopy();
            allergy.addProperty("selected", String.valueOf(user.allergies.contains(allergy.get("uuid").getAsString())));
            allergies.add(allergy);
        }
        profile.add("AllergyList", allergies);
        return profile;
    }

    private JsonObject findVoucher(String code) {
        for (JsonElement e : array("vouchers"))
            if (e.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(code))
                return e.getAsJsonObject();
        return null;
    }

    private JsonArray skus() {
        return mData.getAsJsonObject("params").getAsJsonArray("api_android_app_setting_google_play_skus").deepCopy();
    }

    /** The client's encryptPassword: the text through each digest of Constants.PASSWORD_ENCRYPTION in turn. */
    private String encryptPassword(String password) {
        String result = password;
        for (JsonElement algorithm : array("passwordEncryption"))
            result = ApiZest.digest(result, algorithm.getAsString());
        return result;
    }

    private JsonArray array(String name) {
        return mData.has(name) ? mData.getAsJsonArray(name) : new JsonArray();
    }

    private String host() {
        String address = mServer.getAddress().getAddress().getHostAddress();
        return address.contains(":") ? "[" + address + "]" : address;
    }

    private String origin() {
        return "http://" + host() + ":" + getPort();
    }

    private static String key(String login) {
        return (login != null) ? login.trim().toLowerCase(Locale.ROOT) : "";
    }

    private static boolean contains(JsonArray values, String value) {
        for (JsonElement e : values)
            if (e.getAsString().equalsIgnoreCase(value))
                return true;
        return false;
    }

    private static float parseFloat(String text, float fallback) {
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String randomHex(int bytes) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes; i++)
            hex.append(String.format("%02x", RANDOM.nextInt(256)));
        return hex.toString();
    }
}
