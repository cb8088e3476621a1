/*
 * Builds a settings screen for the optimizer connection with three preferences under one category:
 * a connection-type list filled from the "Diallers" data item, a host text field and a password
 * field. setupPrefs puts the base class into dynamic, embedded mode, and the buildDynamicPrefs
 * override hands the screen to buildOptimizerPrefs. That method finds or creates the category,
 * empties it, and adds whichever of the three preferences the screen lacks, seeding each with its
 * value from SettingsManager. createPWPrefFragment places an OptimizerFragment in the content
 * area, reusing one already registered under that fragment's tag. Each preference change passed to
 * onSharedPreferenceChanged goes to the base handler and is then saved through saveChangedPrefs.
 */
package com.evledor.offshore.pref.gui;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.evledor.mobile.android.pref.gui.PWPreferenceFragment;
import com.evledor.mobile.android.pref.gui.SettingsCommon;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWEditTextPreference;
import com.evledor.mobile.android.pref.widget.PWListPreference;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;
import com.evledor.offshore.pref.mgr.DataManager;
import com.evledor.offshore.pref.widget.PWPasswordPreference;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OptimizerSettings extends SettingsCommon
{
    public static final String TAG  = OptimizerSettings.class .getSimpleName(); // i'm used for tagging my log entries

    public static final String KEY_OPTIMIZER = "general_prefs";



    @Override
    protected int getLayoutResId() {
         return R.xml.optimizer_headers;
    }

    @Override
    protected String getMappingKey()
    {
        return  getString(R.string.pref_optimizer_title );
    }

    /**
     * Returns a newly configured OptimizerFragment from its findSettingsScreen factory;
     * createPWPrefFragment calls this only when no fragment with the expected tag exists yet.
     */
    protected PWPreferenceFragment getMappingName()
    {
        return OptimizerFragment.findSettingsScreen();
    }

    /**
     * Returns OptimizerFragment.TAG; createPWPrefFragment uses this one value both to look up an
     * existing fragment and to register the replacement, so the two steps always agree on the tag.
     */
    public String isBundleRequired()
    {
        return OptimizerFragment.TAG;
    }

    @Override
    protected void setupPrefs()
    {
        markBundleNotRequired();
        super.setupPrefs();
        setPrefMode(PrefMode.DYNAMIC);
        setEmbedded(true);
    }

    @Override
    public boolean onIsMultiPane() {
        // Returning false reports a single-pane layout, so the fragment placed in
        // android.R.id.content is shown alone rather than beside a header list.
        return false;
    }

    @Override
    protected boolean isKnownFragment( String name )
    {
        // Only OptimizerFragment's fully qualified class name is accepted; any other name,
        // including null, gives false.
        return OptimizerFragment.class .getName().equals( name );
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // The base handler runs first and saveChangedPrefs second, so every change seen here is
        // saved only after the base class has processed it.
        saveChangedPrefs();
    }

    @Override
    protected void createPWPrefFragment()
    {
        String bundleTag = isBundleRequired(); // note we get the TAG here ...

        String msg = getLogTag() +" -- getPWPrefFragment: we want a fragment with tag: "+ bundleTag;

        // findFragmentByTag returns null when nothing is registered under the tag; the cast
        // assumes anything registered under it is a PWPreferenceFragment.
        PWPreferenceFragment pwPreferenceFragment =
                (PWPreferenceFragment )getFragmentManager() .findFragmentByTag( bundleTag );

        if( pwPreferenceFragment == null )
        {
            String createMsg = getLogTag() +" -- getPWPrefFragment: creating new fragment";
            // Reached on first display; the new fragment only gets bundleTag when the transaction
            // below adds it.
            pwPreferenceFragment  = getMappingName();
        }
        else if( pwPreferenceFragment != null )
        {
            String existedMsg = getLogTag() +" -- getPWPrefFragment: fragment already existed";
        }

        if( pwPreferenceFragment != null )
        {
            // Runs for both a found and a new fragment; the transaction registers it under
            // bundleTag so later lookups find it, and commit() schedules the change rather than
            // applying it at once.
            getFragmentManager() .beginTransaction()      // Begin a new transaction
                    .replace(android.R.id.content, pwPreferenceFragment, bundleTag) // Replace any fragment here
                    .commit();                                                  // And commit the change
        }
        else {
            // Only reached when getMappingName() returned null, so nothing is placed in the
            // content area.
            CLogger.error( TAG, getLogTag() +" -- getPWPrefFragment: unable to create/find fragment with tag: "+ bundleTag );
        }
    }

    @Override
    protected String getActionBarTitle() {
        return null;
    }

    //#############################################################################################
    //--- override SettingsCommon
    //#############################################################################################

    @Override
    protected void buildDynamicPrefs(PreferenceScreen prefScreen)
    {
        String msg = getLogTag() + ".buildDynamicPrefsForActivity ... trying to do stuff";
        // A null screen leaves the screen without optimizer preferences and logs nothing.
        if( prefScreen != null )
        {
            buildOptimizerPrefs( prefScreen );
        }
    }
    //#############################################################################################


    //#############################################################################################
    //--- OPTIMIZER CATEGORY and its field(s) -- START
    //#############################################################################################
    // this group of methods handles all stuff added to the Optimizer Category
    //#############################################################################################

    // The contents of the ConnectionType ListPreference come from the "Diallers" data,
    // so we need to populate the ListPreference on the fly. For this we need a Category.

    private void buildOptimizerPrefs(PreferenceScreen prefScreen)
    {
        // create or select the Optimizer Category, then add the prefs beneath it ...
        Resources resources = getResources();
        // This title is passed as the same argument to each of the three add calls below.
        String  categoryTitle   = resources.getString( R.string.general_dialog_list__title );

        PreferenceCategory category = findCategory( prefScreen );

        if( category == null )
        {
            CLogger.error(TAG,"buildOptimizerPrefs -- category doesn't exist.");
            // Created under the same key findCategory searches for, so the next build finds it
            // instead of adding a second category.
            category = addPreferenceCategory(this, prefScreen, PrefKeys.optimizerSettingsCategoryKey(),
                    resources.getString( R.string.optimizer_settings_category__label ), null, null );
        }

        // addPreferenceCategory may still return null; returning here keeps the preference steps
        // below from running against a missing category.
        if( category == null ) {
            CLogger.error( TAG, "buildOptimizerPrefs -- optimizer category is null. Aborting!" );
            return;
        }

        // remove everything from the category; each pref below is only added if it isn't found first ...
        category.removeAll();

        // build the connection type list, and make sure its current value is set
        String key = PrefKeys.optimizerConnectiontypeKey();
        // Screen lookups search nested groups, so a list that was a child of this category was
        // detached by removeAll above and is not found; it is rebuilt with fresh entries, while a
        // list found elsewhere on the screen is kept with its old entries.
        PWListPreference preference = findConnectionTypePreference( prefScreen );
        if( preference == null )
        {
            String label = resources.getString( R.string.optimizer_connectiontype__label );
            try {
                preference = addListPreference(this, category, key, label, categoryTitle, null );
                // Entries (labels) and entry values (ids) come from two separate passes over the
                // same "Optimizer" array. Each pass skips items lacking either field, so the two
                // arrays pair up position by position.
                preference.setEntries( addDirtyKey("Optimizer") );
                // For example, a "Diallers" item of
                // {"Optimizer":[{"label":"Wired","id":"a"},{"label":"Radio"},{"label":"Sat","id":"c"}]}
                // gives entries ["Wired","Sat"] and values ["a","c"]; if the item can't be loaded
                // both arrays are empty.
                preference.setEntryValues( parseDirtyList("Optimizer") );
            }
            catch( Exception ex)
            {
                // An exception here is only logged; if it came after addListPreference returned,
                // the list exists and still has its value set below.
                CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "buildOptimizerPrefs -- failed to add optimizer connectiontype list", ex );
            }
        }

        if( preference != null )
        {
            String connectionType = null;
            try {
                connectionType = SettingsManager.getSettingAsString(key);
            } catch (Exception ex) {
                CLogger.error(TAG, "buildOptimizerPrefs -- failed to get optimizer connectiontype value");
                // When the read fails the value becomes "", which matches no entry id, so the list
                // shows no selection.
                connectionType = "";
            }
            preference.setValue(connectionType);
        }

        // add the optimizer host (IP)
        key = PrefKeys.optimizerHostKey();
        String label = resources.getString( R.string.optimizer_host__label );

        String hostIp = null;
        try {
            // The value is read before the existence check; on failure hostIp stays null and is
            // still passed to addTextPreference.
            hostIp = SettingsManager.getSettingAsString(key);
        }
        catch( Exception ex)
        {
            CLogger.error(TAG,"buildOptimizerPrefs -- failed to get optimizer host (ip) value");
        }

        // Added only when no host preference is found; after removeAll this is the normal case
        // when the host field lived in this category.
        if( findHostPreference( prefScreen ) == null )
        {
            try {
                addTextPreference(this, category, key, label, categoryTitle, hostIp, null);
            } catch (Exception ex) {
                // some sort of error -- absorb and log ...
                CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "buildOptimizerPrefs -- failed to add optimizer host pref", ex );
            }
        }

        // add the optimizer password
        key = PrefKeys.optimizerPasswordKey();
        label = resources.getString( R.string.optimizer_password__label );

        String password = null;
        try {
            // As with the host, a failed read leaves password null, which is then passed to
            // addPasswordPreference.
            password = SettingsManager.getSettingAsString(key);
        }
        catch( Exception ex)
        {
            CLogger.error(TAG,"buildOptimizerPrefs -- failed to get optimizer password value");
        }

        PWPasswordPreference passwordPreference = findPasswordPreference( prefScreen );
        if( passwordPreference == null )
        {
            try {
                addPasswordPreference( this, category, key, label, categoryTitle, password, null );
            }
            catch( Exception ex ) {
                CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "buildOptimizerPrefs -- failed to add optimizer password pref", ex );
            }
        }
    }

    //#############################################################################################
    //--- GROUP END
    //#############################################################################################

    /**
     * Find the connection type PWListPreference, which receives the dialler entries.
     *
     * @param prefScreen --  The PreferceScreen, contains the prefs.
     * @return PWListPreference -- The found ListPreference.
     */
    public static PWListPreference findConnectionTypePreference(PreferenceScreen prefScreen)
    {
        // prefScreen must not be null; the result is null when no preference has the key, and the
        // cast throws ClassCastException if the key belongs to another preference type.
        return (PWListPreference )prefScreen.findPreference( PrefKeys.optimizerConnectiontypeKey() );
    }


    public static PWEditTextPreference findHostPreference(PreferenceScreen prefScreen)
    {
        // Same lookup and cast rules as findConnectionTypePreference, applied to the host key.
        return (PWEditTextPreference )prefScreen.findPreference( PrefKeys.optimizerHostKey() );
    }

    public static PWPasswordPreference findPasswordPreference(PreferenceScreen prefScreen)
    {
        // Same lookup and cast rules as findConnectionTypePreference, applied to the password key.
        return (PWPasswordPreference)prefScreen.findPreference( PrefKeys.optimizerPasswordKey() );
    }

    private PreferenceCategory findCategory(PreferenceScreen prefScreen)
    {
        String key = PrefKeys.optimizerSettingsCategoryKey();
        // Returns null when the category is absent; buildOptimizerPrefs then creates it under this
        // same key.
        PreferenceCategory category = (PreferenceCategory )prefScreen.findPreference( key );

        if( category == null )
        {
            String err = "Didn't find the expected Category: "+ key +" ... exiting!";
        }

        return category;
    }

    /**
     * Returns the "label" strings of the objects in the array named by key inside the "Diallers"
     * item. The result is an empty array when the item can't be loaded or the array is missing or
     * empty. Non-object entries and entries without both a label and an id are skipped, e.g.
     * [{label:"A",id:"1"},{id:"2"}] gives ["A"].
     */
    public static CharSequence[] addDirtyKey(String key)
    {
        CharSequence labels[] = new CharSequence[0];

        JSONObject item = null;

        List<String> list = new ArrayList<>();

        String type = "Diallers";
        try
        {
            // A failure here is logged and leaves item null, which the next check turns into an
            // empty result.
            item = DataManager.getDataAsJSONObject( type );
        }
        catch( Exception ex)
        {
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "problem in getConnectionTypeLabels", ex );
        }

        if( item == null )
        {
            CLogger.logAtPriority(TAG, Log.ERROR, "getConnectionTypeLabels -- failed to get item from DM for key: "+ type );
            return labels;
        }

        // optJSONArray returns null both when the key is absent and when its value is not an
        // array.
        JSONArray  dialList = item.optJSONArray(key );
        if( dialList == null )
        {
            return labels;
        }

        int size =  dialList .length();

        if( size == 0  )
        {
            return labels;
        }

        for( int i = 0; i < size; i++ )
        {
            JSONObject dial = dialList.optJSONObject( i);
            if( dial != null )
            {
                // optString with a null fallback gives null when the field is missing; a numeric
                // value such as 7 still counts, as the string "7".
                String label = dial.optString("label", null );
                if( label != null && dial.optString("id", null ) != null )
                {
                    list.add( label );
                }
            }
        }

        // The String array is returned through the CharSequence[] type that setEntries and
        // setEntryValues take.
        labels = new String[list.size()];
        list.toArray( labels );

        return labels;
    }

    /**
     * Mirrors addDirtyKey with the same loading, empty-result cases and filter, but collects the
     * "id" strings; since both keep exactly the objects that have both fields, in array order,
     * result i here is the value for label i there, e.g. [{label:"A",id:"1"},{id:"2"}] gives
     * ["1"].
     */
    public static CharSequence[] parseDirtyList(String key)
    {
        CharSequence labels[] = new CharSequence[0];

        JSONObject item = null;

        List<String> list = new ArrayList<>();

        String type = "Diallers";
        try
        {
            item = DataManager.getDataAsJSONObject( type );
        }
        catch( Exception ex)
        {
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "problem in getConnectionTypeLabels", ex );
        }

        if( item == null )
        {
            CLogger.logAtPriority(TAG, Log.ERROR, "getConnectionTypeLabels -- failed to get item from DM for key: "+ type );
            return labels;
        }

        JSONArray  dialList = item.optJSONArray(key );
        if( dialList == null )
        {
            return labels;
        }

        int size =  dialList .length();

        if( size == 0  )
        {
            return labels;
        }

        for( int i = 0; i < size; i++ )
        {
            JSONObject dial = dialList.optJSONObject( i);
            if( dial != null )
            {
                String id = dial.optString("id", null );
                if( id != null && dial.optString("label", null ) != null )
                {
                    list.add( id );
                }
            }
        }

        labels = new String[list.size()];
        list.toArray( labels );

        return labels;
    }
    //#############################################################################################
    //--- OPTIMIZER CATEGORY and its field(s) -- END
    //#############################################################################################

} // !~~ end of OptimizerSettings ~~!
