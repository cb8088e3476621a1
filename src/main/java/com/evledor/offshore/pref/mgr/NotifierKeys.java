/*
 * Defines the string constants used as notifier keys, plus two helpers. joinKeys puts a caret
 * between two keys, and quoteNotifier wraps a single notifier in single quotes.
 */
package com.evledor.offshore.pref.mgr;

import android.text.TextUtils;

import java.util.Locale;

public class NotifierKeys
{
    public static final String NOTIFIER_KEY_SEPARATOR = "^";
    /**
     * The caret is a regex metacharacter, so the split pattern escapes it with a backslash and
     * becomes "\^".
     */
    public static final String NOTIFIER_KEY_SEPARATOR_REGEX = String.format("\\%s", NOTIFIER_KEY_SEPARATOR);

    public static final String NOTIFIER_ALL = "@all";
    public static final String NOTIFIER_DOWNLOAD = "download";
    public static final String NOTIFIER_DOWNLOADER = "downloaded";

    public static final String NOTIFIER_DWNLDPREFGUI = "download-prefgui";

    public static final String NOTIFIER_WAYPOINTSUI = "WaypointsUI";
    public static final String NOTIFIER_MAPDRAG = "mapDrag";

    public static final String NOTIFIER_NONE = "@none";
    private static final String NOTIFIER_UNDEFINED = "undefined";

    public static String joinKeys( String keyOne, String keyTwo )
    {
        // Example: joinKeys("download", "mapDrag") gives "download^mapDrag". A null argument
        // appears as the text "null".
        return keyOne + NOTIFIER_KEY_SEPARATOR + keyTwo;
    }

    // Quotes the notifier; empty notifiers and NOTIFIER_ALL give null
    public static String quoteNotifier( String notifier )
    {
        if( TextUtils.isEmpty( notifier ))
        {
            notifier = null;
        }

        String quotedNotifierStr = null;
        boolean quoteRequired = ( notifier != null ) && ( ! NOTIFIER_ALL.equals( notifier ));
        if( quoteRequired )
        {
            // Example: "download" becomes "'download'". Locale.US keeps the formatting the same
            // whatever the device locale.
            quotedNotifierStr = String.format( Locale.US, "'%s'", notifier );
        }
        return( quotedNotifierStr );
    }

}
