package com.evledor.offshore.pref.mgr;

import org.json.JSONObject;

/**
 * Formats a notifier/provider name for the javascript calls injected into the web view.
 */
public final class PrefValueFormatter {

    private PrefValueFormatter() {}

    /**
     * @return the value as a quoted javascript string, or null when there is none
     */
    public static String format(String value) {
        return (null == value) ? null : JSONObject.quote(value);
    }

}
