package com.evledor.mobile.android.xweb;

/**
 * Reasons passed along when the bridge asks for something to be logged.
 */
public enum BridgeLogReason {
    /**
     * Only LOGOUT_LOGIN lacks the JS_ prefix the other reasons share.
     */
    LOGOUT_LOGIN,
    JS_ENABLE_SETTINGS,
    JS_NATIVE_METHOD,
    JS_HEALTH_CHECK_RESULT,
    JS_CLEAR_SETTINGS_CHANGES,
    JS_CLEAR_DATA_CHANGES,
    JS_RELOAD_PAGE,
    JS_RELOAD_DATA,
}
