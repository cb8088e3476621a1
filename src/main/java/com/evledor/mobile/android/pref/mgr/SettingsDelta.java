package com.evledor.mobile.android.pref.mgr;

import android.util.Log;

import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DataException;
import com.evledor.mobile.android.util.JsonUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the difference between an old and a new settings object. After a successful construction
 * both fields hold the same key set: only keys whose values really differ, and keys that are new
 * map to JSONObject.NULL in oldSettings.
 */
public class SettingsDelta {

    // -- public data ---------------------------------------------------------

    public JSONObject oldSettings = null;
    public JSONObject newSettings = null;

    // -- private constants ---------------------------------------------------

    private static final String TAG = "SetnDelta";
    private static final Object lock = new Object();

    // -- constructors/initializers -------------------------------------------

    public SettingsDelta( JSONObject jsonSettings, JSONObject oldSettings ) {
        // Null arguments throw, but any later failure (copying or the consistency pass) is only
        // logged. The fields may then be null or only partly processed.
        if ( ( oldSettings == null ) || ( jsonSettings == null ) ) {
            throw new DataException( "SettingsDelta -- Null JSONObject passed for either old or new settings!" );
        }

        try {
            this.oldSettings = JsonUtils.copyJsonObject( oldSettings );
            this.newSettings = JsonUtils.copyJsonObject( jsonSettings );

            // Must run after both fields are assigned; it throws if either copy came back null,
            // and that exception is caught below.
            makeDeltaConsistent();
        }
        catch ( Exception e ) {
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "problem in SettingsDelta", e );
        }
    }

    // -- data access functions -----------------------------------------------

    /**
     * @return the number of new settings that arrived with this SettingsDelta
     */
    private int newSettingsCount() {
        // Counts the delta left after makeDeltaConsistent, not the settings as they arrived.
        return newSettings == null ? 0 : newSettings.length();
    }


    /**
     * @return the number of old settings that arrived with this SettingsDelta
     */
    private int oldSettingsCount() {
        return oldSettings == null ? 0 : oldSettings.length();
    }


    /**
     * @param s the string to test for number-hood
     * @return true if the string consists of just a number, false otherwise
     */
    public static boolean isNumericString( String s ) {
        if ( ( s == null ) || ( s.length() == 0 ) )
            return false;

        try {
            // parseDouble also accepts forms such as "NaN", "Infinity", "1e3" and "1.5f", so these
            // count as numeric too.
            Double.parseDouble( s );
            return true;
        }
        catch ( Exception e ) {
            return false;
        }
    }


    /**
     * @param s the string to process
     * @return a version of the string with superfluous (trailing) zeroes removed.
     */
    public static String stripTrailingZeros( String s ) {
        if ( s == null )
            return s;

        // First, strip off any trailing zeroes
        // Next, strip off any lingering "." hanging off the end
        if ( s.contains( "." ) ) {
            // Only applied when there is a '.', so "100" stays "100". "1.500" becomes "1.5", and
            // "2.000" becomes "2." and then "2" on the next line.
            s = s.replaceAll( "0*$", "" );
            s = s.replaceAll( "\\.$", "" );
        }

        return s;
    }


    /**
     * @return an ArrayList<String> of String objects, each representing one of the *new* settings
     * that arrived with this SettingsDelta
     */
    public ArrayList<String> getNewKeys() {
        return JsonUtils.toStringList( newSettings == null ? new JSONArray() : newSettings.names() );
    }


    public boolean isEmpty() {
        final int newCount = newSettingsCount();
        final int oldCount = oldSettingsCount();
        // Because both objects share one key set after construction, either count alone decides
        // this. Both are checked for the failed-construction case.
        return ( ( newCount == 0 ) && ( oldCount == 0 ) );
    }


    @Override
    public String toString() {
        // Returned when toString(2) throws.
        String ret = "-unprintable-";
        try {
            final String newOne = newSettings == null ? "-null-" : newSettings.toString( 2 );
            final String oldOne = oldSettings == null ? "-null-" : oldSettings.toString( 2 );
            ret = "[ new: " + newOne + " ;\nold: " + oldOne + " ]";
        }
        catch ( JSONException e ) {
            CLogger.errorWithThrowable( TAG, "toString() failed -- ", e );
        }

        return ret;
    }


    // -- private methods -----------------------------------------------------

    private void makeDeltaConsistent() {

        // These throws are caught and logged by the constructor.
        if ( oldSettings == null )
            throw new BaseRuntimeException( "SettingsDelta -- failed to copy 'old' settings" );
        if ( newSettings == null )
            throw new BaseRuntimeException( "SettingsDelta -- failed to copy 'new' settings" );


        // Step 1. create a list of all old settingsJson keys to purge from
        // the old settings list (i.e. those that are not also in the
        // new settings list -- these would be the old settings that will be
        // dropped when the new settings list is applied.)
        // All these settings are to be ignored.
        final Iterator<String> iterator = oldSettings.keys();
        // Keys are collected first and removed afterwards, because removing from the object while
        // its keys() iterator is in use can throw ConcurrentModificationException.
        final ArrayList<String> purgeList = new ArrayList<String>();
        while ( iterator.hasNext() ) {
            final String key = iterator.next();
            if ( !newSettings.has( key ) ) {
                purgeList.add( key );
            }
        }

        int listSize = purgeList.size();
        for ( int ii = 0; ii < listSize; ii++ ) {
            final String key = purgeList.get( ii );
            oldSettings.remove( key );
        }

        // The same list is reused to collect step 2's keys.
        purgeList.clear();

        // Step 2. purge all settings that are not really different. I.e. if both
        // old and new strings are there, if they are the same (directly, or as numbers AFTER processing
        // to remove any trailing zeroes and/or '.'), then add the key to the purge list.
        final Iterator<String> newKeys = oldSettings.keys();
        while ( newKeys.hasNext() ) {
            String s;
            String nn;
            String key = newKeys.next();
            Object o = oldSettings.opt( key );
            Object p = newSettings.opt( key );
            // opt returns null only for an absent key. A JSON null value is JSONObject.NULL and is
            // compared as the string "null".
            if ( ( o == null ) || ( p == null ) ) {
                continue;
            }

            s = o.toString();
            nn = p.toString();

            if ( ( s == null ) || ( nn == null ) )
                continue;

            // Compared by string form, so the number 1 and the string "1" count as unchanged.
            if ( nn.equals( s ) ) {
                purgeList.add( key );
                continue;
            }

            // We have *different* string representation. Strip off any trailing zeroes
            // and run the same test again, for numeric values only.
            // (e.g. 1.5 vs. 1.50 == same !)
            String s1 = stripTrailingZeros( s );
            String p1 = stripTrailingZeros( nn );
            // "1.5" vs "1.50" both strip to "1.5" and are purged. A non-numeric pair that only
            // matches after stripping, such as "v.0" vs "v.", is kept.
            if ( s1.equals( p1 ) && isNumericString( s1 ) ) {
                CLogger.infoWithTag( TAG, "makeDeltaConsistent -- found matching string representations: " + s + " === " + nn );
                purgeList.add( key );
            }
        }

        // Now, purge all items in the old's list now marked for purging
        listSize = purgeList.size();
        for ( int ii = 0; ii < listSize; ii++ ) {
            final String key = purgeList.get( ii );
            // Removed from both sides so that neither reports the key as changed.
            oldSettings.remove( key );
            newSettings.remove( key );
        }

        // Step 3. create a list of all new settingsJson keys to add to the
        // old settings list from the new settings list (i.e. those that
        // do not exist in the old settings list -- these would be the *NEW*
        // settings, and the value will be null
        // All these settings are to be set
        Iterator<String> i2;
        // After step 1 every old key exists in new, so this only adds the new-only keys.
        // JSONObject.NULL marks "no previous value".
        i2 = newSettings.keys();
        while ( i2.hasNext() ) {
            String s3 = i2.next();
            try {
                if ( !oldSettings.has( s3 ) ) {
                    oldSettings.put( s3, JSONObject.NULL );
                }
            }
            catch ( JSONException e ) {
                CLogger.errorWithThrowable( TAG, "Step 3 -- Problem iterating over new settings!", e );
            }
        }
    }
    // end class SettingsDelta
}
