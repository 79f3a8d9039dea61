/*
 * Maps each API setting to the exact key string the server uses: every enum constant wraps one of
 * the constants in the nested name holder, and getName hands it back. The same string constants
 * also serve as the Gson field keys in the parameter holder, which is why they live in a nested
 * class of compile-time constants rather than only inside the enum.
 */
package com.talvelio.easyeat.datatypes;

/**
 * API parameters with their names as used by the API.
 */
public enum EEAPIParameter {
    GP_PUBLIC_KEY(APIParameterNames.GP_PUBLIC_KEY),
    GPB_PAYLOAD(APIParameterNames.GPB_PAYLOAD),
    GCM_SENDER_ID(APIParameterNames.GCM_SENDER_ID),
    FACEBOOK_ID(APIParameterNames.FACEBOOK_ID),
    HOCKEYAPP_ID(APIParameterNames.HOCKEYAPP_ID),
    LOCALIZATION_DATE(APIParameterNames.LOCALIZATION_DATE),
    MIN_USER_WEIGHT(APIParameterNames.MIN_USER_WEIGHT),
    MAX_USER_WEIGHT(APIParameterNames.MAX_USER_WEIGHT),
    MIN_USER_HEIGHT(APIParameterNames.MIN_USER_HEIGHT),
    MAX_USER_HEIGHT(APIParameterNames.MAX_USER_HEIGHT),
    CLEAR_DATA_DATE(APIParameterNames.CLEAR_DATA_DATE),
    KNOWN_LOCALES(APIParameterNames.KNOWN_LOCALES),
    MENU_ITEMS(APIParameterNames.MENU_ITEMS),
    DOMAINS(APIParameterNames.DOMAINS)
    ;

    /**
     * Wire key fixed at construction and returned unchanged by getName, so renaming an enum
     * constant does not alter what is sent or matched.
     */
    private final String CONTENT_NAME;

    EEAPIParameter(String content_name) {
        this.CONTENT_NAME = content_name;
    }

    public String getName() {
        return CONTENT_NAME;
    }

    public final static class APIParameterNames {
        /**
         * API parameter names
         */
        public static final String CLEAR_DATA_DATE = "api_android_app_setting_force_data_clear";
        public static final String DOMAINS = "api_android_app_setting_domains";
        public static final String FACEBOOK_ID = "api_android_app_setting_facebook_id";
        public static final String GA_ID = "api_android_app_setting_google_analytics_id";
        public static final String GCM_SENDER_ID = "api_android_app_setting_gcm_sender_id";
        public static final String GPB_PAYLOAD = "api_android_app_setting_gpb_payload";
        public static final String GPB_SKUs = "api_android_app_setting_google_play_skus";
        public static final String GP_PUBLIC_KEY = "api_android_app_setting_gp_public_key";
        public static final String HOCKEYAPP_ID = "api_android_app_setting_hockeyapp_id";
        public static final String KNOWN_LOCALES = "api_setting_supported_locales";
        public static final String LOCALIZATIONS = "api_android_app_setting_localizations";
        public static final String LOCALIZATION_DATE = "api_android_app_setting_last_localization";
        public static final String MAX_USER_HEIGHT = "api_android_app_setting_max_user_height";
        public static final String MAX_USER_WEIGHT = "api_android_app_setting_max_user_weight";
        public static final String MENU_ITEMS = "api_android_app_setting_menu_items";
        public static final String MIN_USER_HEIGHT = "api_android_app_setting_min_user_height";
        public static final String MIN_USER_WEIGHT = "api_android_app_setting_min_user_weight";
    }
}
