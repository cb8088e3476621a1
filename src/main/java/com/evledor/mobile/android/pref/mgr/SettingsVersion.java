package com.evledor.mobile.android.pref.mgr;

import android.content.SharedPreferences;
import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.pref.gui.PWPreferenceFragmentBase;

import java.util.Map;

/**
 * Holds version info for the SettingsManager
 */
public class SettingsVersion {
    // Intl. version/rev preference keys and invalid values
    public static final String INT_VERSION_KEY = "Internal_Version";
    public static final String INT_SVNREV_KEY = "Internal_SVNRevision";
    public static final int INVALID_VER = -1;
    public static final int INVALID_REV = -1;

    private static final String VERS = "SetnVer";

    /**
     * -1 means "not known" until the constructor or load() sets a value. isUnset() treats either
     * field being -1 as unset.
     */
    public long version = INVALID_VER;
    public long svnRevision = INVALID_REV;

    // constructors
    public SettingsVersion( int svnRev, int ver ) {
        // Note the argument order: revision first, then version.
        this.svnRevision = svnRev;
        this.version = ver;
    }

    /**
     * The no-argument form is only reachable through load(), which starts from the invalid values.
     */
    private SettingsVersion() {
        // Enforce use of static load() method
    }

    /**
     * @return true if a full replacement of the settings is needed; false otherwise
     *
     * This method compares "current" version with "arriving" version and makes a determination based on version (e.g. 1, 2, etc )
     * and SVN revision of the incoming settings to see if *full* settings replacement is needed.
     */
    public static boolean needsFullReplacement( SettingsVersion current, SettingsVersion arriving ) {
        boolean needsFullRep = false;
        // Null arguments never trigger a full replacement.
        if ( ( current == null ) || ( arriving == null ) ) {
            CLogger.error( VERS, "needsFullReplacement -- invalid arguments" );
            return needsFullRep;
        }

        // If *had* an earlier version of the settings but now have
        // a *newer* version do a full replacement
        if ( current.version < arriving.version ) {
            // A higher arriving version always forces full replacement, whatever the revisions. A
            // lower or equal version falls through to the revision check.
            needsFullRep = true;
            return needsFullRep;
        }

        // See if arriving settings are from a svn rev that is *after* our
        // current version's svn rev (but never when the current svn rev is 3516)
        if ( current.svnRevision == 3516 )
            return needsFullRep;

        // Only logs; the revision comparison below still runs.
        if ( arriving.svnRevision > 3516 ) {
            CLogger.error( VERS, "WARNING mSvnRevision version checking is probably incorrect...." );
        }

        // For example, current 3400 and arriving 3500 gives true. Equal revisions give false.
        needsFullRep = ( current.svnRevision < arriving.svnRevision );

        return needsFullRep;
    }


    /**
     * @return the arriving SVN revision if it is greater than the current SVN revision; 0 otherwise.
     *
     * This method compares "current" settings version and "arriving" version and determines if there is a different (newer)
     * set of native resources available or not.
     */
    public static long revisionIncrease( SettingsVersion current, SettingsVersion arriving ) {
        // Both arguments must be non-null. For example, current 3400 and arriving 3500 returns
        // 3500, while the reverse returns 0.
        return ( current.svnRevision < arriving.svnRevision ) ? arriving.svnRevision : 0;
    }

    /**
     * Reads the stored SVN revision and settings version from the preferences file;
     * values that are missing or unreadable stay invalid (-1).
     */
    public static SettingsVersion load() {

        SettingsVersion sv = new SettingsVersion();
        boolean verFound = false;
        boolean svnRevFound = false;

        try {
            // A failure here leaves both fields at -1; it is logged below.
            SharedPreferences listPrefs = OffshoreApp.getContext().getSharedPreferences( PWPreferenceFragmentBase.getPrefsFileName(), PWPreferenceFragmentBase.getPrefsMode() );
            Map<String, ?> keys = listPrefs.getAll();

            // SVN Revision
            svnRevFound = keys.containsKey( INT_SVNREV_KEY );
            // svnRevFound is already true when the key exists, even if the value has an unhandled
            // type or fails to parse. The revision then stays -1 while being reported as found.
            Object obj = keys.get( INT_SVNREV_KEY );
            try {
                // Only String, Long and Integer values are read. Any other stored type leaves the
                // field at -1.
                if ( obj instanceof String ) {
                    svnRevFound = true;
                    sv.svnRevision = Long.parseLong( (String)obj );
                }
                else if ( obj instanceof Long ) {
                    svnRevFound = true;
                    sv.svnRevision = ( (Long)obj ).longValue();
                }
                else if ( obj instanceof Integer ) {
                    svnRevFound = true;
                    sv.svnRevision = ( (Integer)obj ).intValue();
                }
            }
            catch ( Exception e1 ) {
                CLogger.logAtPriorityWithThrowable( VERS, Log.ERROR, "Problem converting INT_SVNREV_KEY to a long", e1 );
            }

            // Version
            obj = keys.get( INT_VERSION_KEY );
            try {
                if ( obj instanceof String ) {
                    sv.version = Long.parseLong( (String)obj );
                    // Set only after a successful parse, unlike the revision flag.
                    verFound = true;
                }
                else if ( obj instanceof Long ) {
                    sv.version = ( (Long)obj ).longValue();
                    verFound = true;
                }
                else if ( obj instanceof Integer ) {
                    sv.version = ( (Integer)obj ).intValue();
                    verFound = true;
                }
            }
            catch ( Exception e1 ) {
                CLogger.logAtPriorityWithThrowable( VERS, Log.ERROR, "Problem converting INT_VERSION_KEY to a long", e1 );
            }
        }
        catch ( Exception e ) {
            CLogger.logAtPriorityWithThrowable( VERS, Log.ERROR, "Problem retrieving preference revision info", e );
        }

        String s = svnRevFound ? "svn-rev found ; " : "svn-rev _MISSING_ ; ";
        s += verFound ? "version found" : "version _MISSING_";
        if ( !svnRevFound || !verFound ) {
            CLogger.logAtPriority( VERS, Log.ERROR, s );
        }

        return sv;
    }

    public boolean isUnset() {
        // A stored value of -1 cannot be told apart from a missing one.
        return ( ( -1 == svnRevision ) || ( -1 == version ) );
    }

    @Override
    public String toString() {
        return "SetnVer( " + svnRevision + ", " + version + " )";
    }
}
