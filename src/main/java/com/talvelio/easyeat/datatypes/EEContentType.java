package com.talvelio.easyeat.datatypes;

import android.net.Uri;

import com.talvelio.easyeat.Constants;
import com.talvelio.easyeat.RuntimeFlags;
import com.talvelio.easyeat.support.EELocalizationManager;
import com.talvelio.lib.PCUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The constants are mutable and shared across the whole process. setItemData can replace a tag, ID
 * and URL at runtime, and every lookup below sees the latest data.
 */
public enum EEContentType {
    /**
     * First, technical enums
     */
    LOGIN("LOGIN", -30),
    TERMS("TERMS", -21, "termsandconditions", true),
    REGISTER_USER("NEW_USER", -20),
    FIRST("FIRST", -10),
    DEFAULT_BAR("DEFAULT_BAR", -9),
    ALERT_DIALOG("ALERT_DIALOG", -5),
    NOTIFICATION("NOTIFICATION", -4),
    NAVIGATION_ITEM("NAVIGATION_ITEM", -3),
    MENU_ITEM("MENU_ITEM", -2),
    WAITING("WAITING", -1),
    /**
     * Menu items.
     * <p>
     * TITLE.......................ID...............LINK...........EXTERNAL...........ACTIVE
     */
    FOOD_MENU("main_menu_point_menu", 0, "menu", false),
    NEW_USER("first_label_register", 1, "newaccount", false),
    SHOPPING("main_menu_point_shopping_list", 10, "shoppinglist", false),
    DASHBOARD("main_menu_point_dasbhoard", 20, "dashboard", false),
    TRAINING("main_menu_point_training", 30, "training", false),
    PROFILE("main_menu_point_profile", 40, "profile", false),
    // profile editing steps: body, life and allergies
    PROFILE_BODY("PROFILE_BODY", 41),
    PROFILE_LIFE("PROFILE_LIFE", 42),
    PROFILE_ALLERGY("PROFILE_ALLERGY", 43),
    PROFILE_END("PROFILE_END", 44),
    ACCOUNT("main_menu_point_account", 50, "account", false),
    BLOG("main_menu_point_blog", 70, "blog", true),
    TEAM("main_menu_point_team", 80, "team", true),
    STORIES("main_menu_point_success_stories", 90, "successstories", true),
    FAQ("main_menu_point_faq", 100, "faq", false),
    /**
     * OFFERS and OFFERS_PAGE share ID 110 and have opposite active flags, so an activeOnly lookup
     * by ID finds exactly one of them.
     */
    OFFERS("main_menu_point_payment", 110, "", false, Constants.EEAppConfig.USE_EMBEDDED_PAYMENT_SYSTEM),
    OFFERS_PAGE("main_menu_point_payment", 110, "payment", false, !Constants.EEAppConfig.USE_EMBEDDED_PAYMENT_SYSTEM),
    OFFER("OFFER", 111),
    VOUCHER("VOUCHER", 112),
    LOG_OUT("main_menu_point_log_out", 120),
    FEEDBACK("main_menu_point_feedback", 130),
    SETTINGS("main_menu_point_settings", 140),
    DEV_TOOLS("main_menu_point_development", 999),
    PROFILE_PAID("app_notification_success", 190, "successfulpayment", false),
    BANK_PAGE("offers_label_title", 200),
    /**
     * Already absolute, so getURL keeps it as given.
     */
    WEB_OFFERS("main_menu_point_payment", 119, "https://www.fitapp.example/en/user-prices/", true);

    //other supportive variables
    private static final Map<String, EEContentType> map = new LinkedHashMap<>();
    private boolean mIsActive;
    /**
     * Always the constant's own name, independent of the replaceable content tag.
     */
    private String mName = this.name();
    private int mId;
    private String mNavigationUrl; // when set, then this string is being used to generate an absolute URL
    private String mDomain;
    private String mContentTag; // this one will be replaced by the one set in the item data
    private boolean mIsExternal; // if this is external web content
    private boolean mIsUrlInitialized = false;

    EEContentType(String tag, int id, String url, boolean ext, boolean enabled) {
        mContentTag = tag;
        mId = id;
        mNavigationUrl = url;
        mIsExternal = ext;
        mIsActive = enabled;
    }

    EEContentType(String tag, int id, String url, boolean ext) {
        this(tag, id, url, ext, true);
    }

    EEContentType(String tag, int id) {
        this(tag, id, "", false, true);
    }

    //########## Construction ###########//

    EEContentType(EEMenuItem item) {
        this(item.getTitle(), item.getIndex(), item.getUrl(), item.isExternal());
    }

    static {
        // Keyed by constant name, in declaration order.
        for (EEContentType contentType : EEContentType.values()) {
            map.put(contentType.name(), contentType);
        }
    }

    public static void main(String... args) {
        System.out.println(map);
    }

    //########## Getters / Setters ###########//

    public String getContentTag() {
        return mContentTag;
    }

    public int getId() {
        return mId;
    }

    public String getURL() {
        if (!mIsUrlInitialized) {
            // The "http" prefix also covers https.
            if (!mNavigationUrl.startsWith("http")) {
                mNavigationUrl = mNavigationUrl.isEmpty() ? "" : String.format("%s://%s.%s/%s",
                        RuntimeFlags.WEB_PROTOCOL,
                        RuntimeFlags.WEB_SUBDOMAIN,
                        RuntimeFlags.WEB_DOMAIN,
                        // the link should be modified to it's final format
                        (Constants.EEAppConfig.USE_DIRECT_URLs ?
                                "user-mobileapp/".concat(mNavigationUrl).concat("/") :
                                mNavigationUrl));
            }
            mDomain = PCUtils.domainOf(mNavigationUrl);
            mIsUrlInitialized = true;
        }
        return mNavigationUrl;
    }

    /**
     * Null, empty and non-matching URLs are returned unchanged. With language "de", path "en/faq"
     * becomes "de/faq" and path "faq" becomes "de/faq", while path "user-mobileapp/faq/" gets
     * "/de" inserted after the host.
     */
    public static String localizeUrl(String originalUrl) {
        if (originalUrl != null && !originalUrl.isEmpty()) {
            String dom = PCUtils.domainOf(originalUrl);
            // append language-path element if domain is one from the known domains AND if redirection is necessary
            if (Constants.USE_LANGUAGE_SPECIFIC_LINKS && dom != null && (RuntimeFlags.REDIRECTION_DOMAINS.contains(dom) || Constants.EEAppConfig.USE_DIRECT_URLs && RuntimeFlags.ALLOWED_DOMAINS.contains(dom))) {
                String lang = EELocalizationManager.getLocale().getLanguage();
                String navHost = Uri.parse(originalUrl).getHost();
                // look for existing LOCALE element in the path
                String path = originalUrl.substring(originalUrl.indexOf(navHost) + navHost.length() + 1);
                int nextElementIdx = path.indexOf("/");
                if (nextElementIdx < 4) { // a first path element of at most 3 characters is taken as a locale
                    originalUrl = originalUrl.replace(path, lang.concat("/").concat(path.substring(nextElementIdx + 1)));
                } else {
                    originalUrl = originalUrl.replace(navHost, navHost.concat("/").concat(lang));
                }
            }
        }
        return originalUrl;
    }

    /**
     * Makes sure getURL has expanded the relative link before it is localized.
     */
    public String getLocalizedURL() {
        if (!mIsUrlInitialized) {
            mDomain = PCUtils.domainOf(getURL());
        }
        return localizeUrl(mNavigationUrl);
    }

    public boolean isExternal() {
        return mIsExternal;
    }

    public boolean isWeb() {
        return !mNavigationUrl.isEmpty();
    }

    public boolean isEmbeddedWeb() {
        return !isExternal() && isWeb() && (this != PROFILE || Constants.EEAppConfig.USE_WEB_BASED_PROFILE_SCREEN);
    }

    /**
     * Retrieves the specific content type enum by it's ID, so the enum can be used for displaying
     * related content (web or app view)
     */
    public static EEContentType getContentTypeById(int id, boolean activeOnly) {
        // Returns the first match in declaration order, or null. With activeOnly false, ID 110
        // always yields OFFERS.
        for (EEContentType ct : EEContentType.values()) {
            if ((!activeOnly || ct.isActive()) && ct.getId() == id) {
                return ct;
            }
        }
        return null;
    }

    /**
     * Compares IDs, so a type whose ID was reassigned to 110 or 200 by menu data also counts.
     * isPaymentType compares identity instead.
     */
    public boolean isPaymentId() {
        return this.getId() == OFFERS.getId() ||
                this.getId() == OFFERS_PAGE.getId() ||
                this.getId() == BANK_PAGE.getId() ;
    }

    public boolean isPaymentType() {
        return this == OFFERS ||
                this == OFFERS_PAGE ||
                this == BANK_PAGE ;
    }

    /**
     * Retrieves the specific content type enum by it's name, so the enum can be used for displaying
     * related content (web or app view)
     */
    public static EEContentType getContentTypeByName(String name, boolean activeOnly) {
        for (EEContentType ct : EEContentType.values()) {
            // Matches the constant name ignoring case. A null name matches nothing.
            if ((!activeOnly || ct.isActive()) && ct.getName().equalsIgnoreCase(name)) {
                return ct;
            }
        }
        return null;
    }

    /**
     * Retrieves the currently used content type (enum) by it's current (localized) tag
     */
    public static EEContentType getContentTypeByTag(String name, boolean activeOnly) {
        for (EEContentType ct : EEContentType.values()) {
            // Compares against the current tag, which setItemData may have replaced.
            if ((!activeOnly || ct.isActive()) && ct.getContentTag().equalsIgnoreCase(name)) {
                return ct;
            }
        }
        return null;
    }

    /**
     * Sets the tag, ID and URL of the item from the given menu item. getURL expands the new URL
     * again.
     */
    public void setItemData(EEMenuItem menuItem) {
        this.mContentTag = menuItem.getTitle();
        this.mId = menuItem.getIndex();
        this.mNavigationUrl = menuItem.getUrl();
        this.mIsUrlInitialized = false;
    }

    /**
     * menuItems must not be null. Each item is matched by current ID to an active type, and items
     * without a match are ignored. An earlier item in the same array may already have changed the
     * IDs being matched.
     */
    public static void setMenuData(EEMenuItem[] menuItems) {
        for (EEMenuItem item : menuItems) {
            EEContentType ct = getContentTypeById(item.getIndex(), true);
            if(ct != null){
                ct.setItemData(item);
            }
        }
    }

    public static void setItemData(EEContentType ct, EEMenuItem menuItem) {
        ct.setItemData(menuItem);
    }

    public boolean isActive() {
        return mIsActive;
    }

    public String getName() {
        return mName;
    }
}
