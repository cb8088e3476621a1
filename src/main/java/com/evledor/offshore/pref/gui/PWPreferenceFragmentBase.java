/*
 * Base preference screen for a settings activity of type SettingsBase: it inflates a named XML
 * preference file, keeps a two-way link with its activity, and forwards shared preference changes,
 * menu building and menu clicks to that activity. Lifecycle callbacks drive the flow. onCreate
 * links to the activity and listens for results posted by the custom field dialogs. onResume
 * relinks, registers as change listener and rebuilds dynamic screens; onPause lets the activity
 * write or discard changes before unregistering, and onStop breaks the link. Static screens
 * inflate once in onCreatePreferences, dynamic ones on every resume, and the associated and
 * listening flags carry state between these callbacks.
 */
package com.evledor.offshore.pref.gui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuHost;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import prefdialog.DateFieldParser;
import prefdialog.NumberFieldParser;
import prefdialog.TimeFieldParser;

import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWXDatePreference;
import com.evledor.mobile.android.pref.widget.PWXEditNumberPreference;
import com.evledor.mobile.android.pref.widget.PWXEditTextPreference;
import com.evledor.mobile.android.pref.widget.PWXListPreference;
import com.evledor.mobile.android.pref.widget.PWXTimePreference;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DataException;
import com.evledor.offshore.pref.widget.PWXPasswordPreference;

import passworddialog.PasswordFieldDialog;

import java.util.Set;

/**
 * Subclasses supply the XML resource name, a class name used in log lines, and a hook run after
 * each dynamic rebuild; the hosting activity must be a SettingsBase, since getSettingsActivity
 * casts to it.
 */
public abstract class PWPreferenceFragmentBase extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener
{
  public static final String TAG = "PWPrefFragBase";

  /**
   * Three-way result of reading a checkbox preference, so a missing preference (UNKNOWN) stays
   * distinct from an unchecked one.
   */
  @Keep private enum CheckboxState
  {
    UNKNOWN ( 0 ),
    CHECKED ( 1 ),
    UNCHECKED ( 2 );

    /**
     * Maps a numeric code back to a state by indexing values(), which works because each
     * constant's code equals its declaration position; for example 1 gives CHECKED, while -1 or 3
     * fall outside the array and give UNKNOWN.
     */
    public static CheckboxState valueOf ( final int code )
    {
      CheckboxState [] values = CheckboxState.values ();

      if ( code < 0 || code >= values.length )
      {
        return UNKNOWN;
      }

      return values [ code ];
    }

    public final int code;

    CheckboxState ( final int code )
    {
      this.code = code;
    }
  }

  /**
   * Request key plus the three bundle entries that preference dialogs put in their fragment
   * result; onCreate reads all three as strings.
   */
  public static final String PREF_REQ_KEY = "prefRequestKey";
  public static final String PREF_TYPE    = "prefType";
  public static final String PREF_VAL     = "prefVal";
  public static final String PREF_KEY     = "prefKey";

  /**
   * Name of the shared preferences file the preference manager is pointed at, exposed through
   * getPrefsFileName together with private mode.
   */
  private final static String GUI_PREF_FILE = "V2GUIPrefsFile";

  protected static final String FRAG_NAME = "frag_name";

  protected static final String RESOURCE = "resource";


  protected abstract String getPreferenceXmlName ();

  public abstract String getClassname ();

  protected abstract void onPreferencesRebuilt ();


  /**
   * Zero is what Resources.getIdentifier returns when no resource matches, so getXmlResourceId
   * treats it as failure; -1 is what getMenuResId returns when there is no parent activity.
   */
  protected final int defaultResId = 0;
  protected final int invalidResId = -1;

  /**
   * True between associateWithActivity and breakAssociation; gates writeOrDiscardChanges in
   * onPause and the attach-and-rebuild step in onResume.
   */
  private boolean associated;
  /**
   * Set only after a successful registration in onResume, so onPause unregisters only what was
   * registered.
   */
  private boolean listening;
  /**
   * Set by subclasses through markListenerRemovalNeeded; while true the base
   * removePreferenceListeners logs an error, since it clears no listeners itself.
   */
  private boolean listenerRemovalNeeded = false;

  private MenuProvider menuProvider = null;

  /**
   * Bound to the main looper so posted runnables run on the UI thread; onDestroyView removes
   * everything posted through it.
   */
  private final Handler handler = new Handler ( Looper.getMainLooper() );


  public PWPreferenceFragmentBase ()
  { }


  /**
   * Registers this fragment with the activity via setFragment so the activity can reach it;
   * associated stays false if there is no activity, which later blocks the write in onPause and
   * the rebuild in onResume.
   */
  private void associateWithActivity ()
  {
    SettingsBase parent = getSettingsActivity ();

    if ( parent == null )
    {
      CLogger.logAtPriority ( TAG, Log.ERROR, "associateWithActivity -- failed to get ref to parent. Exiting!!" );
      return;
    }

    parent.setFragment ( this ); // reciprocal relationship between activity and us

    associated = true;
  }

  /**
   * Clears the flag before looking up the parent, so the fragment counts as unlinked even when the
   * activity is already gone; otherwise the activity's fragment reference is nulled and it is told
   * no fragment is attached.
   */
  private void breakAssociation ()
  {
    associated = false;

    SettingsBase parent = getSettingsActivity ();

    if ( parent == null )
    {
      CLogger.logAtPriority( TAG, Log.ERROR, "breakAssociation -- failed to get ref to parent. Exiting!!" );
      return;
    }

    parent.setFragment ( null ); // unbind the fragment from the activity
    parent.setFragmentAttached ( false );
  }

  /**
   * Stores the new provider in the field as well as returning it, so removeMenuProvider can find
   * it later.
   */
  private MenuProvider createMenuProvider ()
  {
    return menuProvider = new MenuCallbacks ();
  }

  /**
   * A null key or absent preference gives UNKNOWN; isChecked reports true only for CHECKED.
   */
  private CheckboxState getCheckboxState ( final String key )
  {
    TwoStatePreference ttp = findCheckBoxPreference ( key );

    if ( ttp == null )
    {
      return CheckboxState.UNKNOWN;
    }

    return ttp.isChecked () ? CheckboxState.CHECKED : CheckboxState.UNCHECKED;
  }


  /**
   * Points the preference manager at the private GUI preferences file before it creates anything,
   * so screens built through buildPreferenceScreen read and write that file.
   */
  private PreferenceManager getConfiguredPreferenceManager ()
  {
    PreferenceManager prefMgr = getPreferenceManager ();

    if ( prefMgr != null )
    {
      prefMgr.setSharedPreferencesName ( getPrefsFileName() );
      prefMgr.setSharedPreferencesMode ( getPrefsMode() );
    }

    return prefMgr;
  }

  public static String getPrefsFileName ()
  {
    return GUI_PREF_FILE;
  }

  public static int getPrefsMode ()
  {
    return Context.MODE_PRIVATE;
  }

  private void clearMenuProvider ()
  {
    menuProvider = null;
  }


  private boolean didHandleMenuSelection ( final MenuItem clickedItem )
  {
    SettingsBase parent = getSettingsActivity ();

    if ( parent != null )
    {
      return parent.didHandleMenuSelection ( clickedItem );
    }

    return false;
  }


  /**
   * The parent's handleExtraMenu answer decides hiding, where true hides the item; with no
   * activity every item is hidden.
   */
  private boolean shouldHideMenuItem ( final MenuItem selectedItem )
  {
    SettingsBase parent = getSettingsActivity();

    if ( parent != null )
    {
      return parent.handleExtraMenu( selectedItem );
    }

    return true; // default to hide
  }


  private boolean isAssociated ()
  {

    return associated;
  }

  /**
   * requireActivity throws IllegalStateException when the fragment is not attached, hence the
   * declared exception and the try blocks around each caller.
   */
  private MenuHost getMenuHost ()
      throws Exception
  {
    return requireActivity ();
  }

  private MenuProvider getMenuProvider ()
  {
    return menuProvider;
  }

  /**
   * Returns the activity's menu resource, or -1 with no activity; onCreateMenu inflates only
   * positive ids.
   */
  private int getMenuResId ()
  {
    SettingsBase parent = getSettingsActivity ();
    int resId;

    if ( parent == null )
    {
      return invalidResId;
    }

    resId = parent.getMenuResId ();

    return resId;
  }

  /**
   * Dynamic mode is read from the activity; without one the screen counts as static.
   */
  private boolean hasDynamicSettings ()
  {
    SettingsBase parent = getSettingsActivity();

    return parent != null ? parent.isDynamicMode () : false;
  }

  /**
   * Inflates the XML named by getXmlResourceId as the fragment's root screen, then calls the
   * onPreferencesReady hook so subclasses can look up the new preferences.
   */
  private void reloadPreferences ()
  {
    setPreferencesFromResource ( getXmlResourceId (), null ); // inflate the xml file that defines our top-level prefs
    onPreferencesReady (); // published call-back
  }

  /**
   * Makes the host call the menu provider callbacks again, so menu contents and item visibility
   * are recomputed.
   */
  private void invalidateMenuHost ()
  {
    try
    {
      // following will cause framework to retrieve revised menu
      MenuHost host = getMenuHost ();

      if ( host == null )
      {
        return;
      }

      host.invalidateMenu ();
    }
    catch ( Exception e )
    {
      CLogger.logAtPriorityWithThrowable ( TAG, Log.ERROR, "invalidateMenuHost -- problem: ", e );
    }
  }

  /**
   * After removal the field is cleared and the menu invalidated, so the host redraws without this
   * fragment's items; nothing changes if no provider is stored or the host lookup throws.
   */
  private void removeMenuProvider ()
  {
    if ( getMenuProvider () != null )
    {
      try
      {
        MenuHost host = getMenuHost ();

        if ( host != null )
        {
          host.removeMenuProvider ( menuProvider );
          clearMenuProvider ();

          invalidateMenuHost ();
        }
      }
      catch ( Exception e )
      {
        CLogger.logAtPriorityWithThrowable ( TAG, Log.ERROR, "PWPrefFragBase.removeMenuProvider -- problem: ", e );
      }
    }
  }

  /**
   * Opt-in flag for subclasses that attach change listeners and override removePreferenceListeners
   * to detach them.
   */
  protected void markListenerRemovalNeeded ()
  {
    listenerRemovalNeeded = true;
  }

  /**
   * Returns null when there is no preference manager; the title is always set, summary and key
   * only when non-null, and the intent is set even when null, replacing any earlier one.
   */
  protected PreferenceScreen createScreen ( @Nullable final Intent intent, String key, @NonNull final String title,
       @Nullable final String summary )
  {
    final PreferenceScreen screen = buildPreferenceScreen ();

    if ( screen == null )
    {
      return null;
    }

    screen.setTitle ( title );

    if ( summary != null )
    {
      screen.setSummary ( summary );
    }

    if ( key != null )
    {
      screen.setKey ( key );
    }

    screen.setIntent ( intent );

    return screen;
  }

  protected void onPreferencesReady ()
  {
  }


  protected Preference getPreference ( final String key )
  {
    return findPreferenceIfKeyed ( key );
  }


  /**
   * Each typed finder returns null for a null key and otherwise casts whatever findPreference
   * returns, so a preference of another type under that key raises ClassCastException.
   */
  protected PWXCheckBoxPreference findCheckBoxPreference ( final String key )
  {
    if ( key == null )
    {
      return null;
    }

    return (PWXCheckBoxPreference) findPreference ( key );
  }


  protected PWXDatePreference findDatePreference ( final String key )
  {
    if ( key == null )
    {
      return null;
    }

    return (PWXDatePreference) findPreference ( key );
  }


  protected PWXEditNumberPreference findEditNumberPreference ( final String key )
  {
    if ( key == null )
    {
      return null;
    }

    return (PWXEditNumberPreference) findPreference ( key );
  }


  protected PWXEditTextPreference findEditTextPreference ( final String key )
  {
    if ( key == null )
    {
      return null;
    }

    return (PWXEditTextPreference) findPreference ( key );
  }


  protected PWXListPreference findListPreference ( final String key )
  {
    if ( key == null )
    {
      return null;
    }

    return (PWXListPreference) findPreference ( key );
  }


  /**
   * @return parent activity, may be null
   */
  protected SettingsBase getSettingsActivity ()
  {
    return (SettingsBase) getActivity ();
  }


  protected PWXPasswordPreference findPasswordPreference ( final String key )
  {
    if ( key == null )
    {
      return null;
    }

    return (PWXPasswordPreference) findPreference ( key );
  }

  protected Preference findPreferenceIfKeyed ( final String key )
  {
    if ( key == null )
    {
      return null;
    }

    return findPreference ( key );
  }

  /**
   * Goes through getConfiguredPreferenceManager, so creating a screen also sets the preferences
   * file name and mode.
   */
  protected PreferenceScreen buildPreferenceScreen ()
  {
    PreferenceManager prefMgr = getConfiguredPreferenceManager();

    if ( prefMgr == null )
    {
      return null; // nothing to do
    }

    return prefMgr.createPreferenceScreen ( prefMgr.getContext() );
  }


  /**
   * Returns the manager's current SharedPreferences without reconfiguring the file name; null when
   * there is no manager.
   */
  public SharedPreferences getSharedPrefs ()
  {
    PreferenceManager prefMgr = getPreferenceManager();

    if ( prefMgr == null )
    {
      return null;
    }

    return prefMgr.getSharedPreferences();
  }


  protected PWXTimePreference findTimePreference (
      final String key )
  {
    if ( key == null )
    {
      return null;
    }

    return (PWXTimePreference) findPreference ( key );
  }


  /**
   * Routes the four custom preference types to their own dialog fragments, each built from the
   * preference key and targeted back at this fragment with request code 0; dialogs report edits
   * through the fragment result read in onCreate. Any other type falls through to the standard
   * dialog handling.
   */
  @Override
  public void onDisplayPreferenceDialog ( final Preference ttp )
  {
    final FragmentManager fragMgr = getParentFragmentManager ();

    String key = ttp.getKey ();

    if ( ttp instanceof PWXDatePreference )
    {
      final DateFieldParser dfp = DateFieldParser.newInstance ( key );

      dfp.setTargetFragment ( this, 0 );
      dfp.show ( fragMgr, null );
    }
    else
    if ( ttp instanceof PWXEditNumberPreference )
    {
      final NumberFieldParser nfp = NumberFieldParser.newInstance ( key );

      nfp.setTargetFragment ( this, 0 );
      nfp.show ( fragMgr, null );
    }
    else
    if ( ttp instanceof PWXTimePreference )
    {
      final TimeFieldParser tp = TimeFieldParser.newInstance ( key );

      tp.setTargetFragment ( this, 0 );
      tp.show ( fragMgr, null );
    }
    else
    if ( ttp instanceof PWXPasswordPreference )
    {
      final PasswordFieldDialog pfd = PasswordFieldDialog.newInstance ( key );

      pfd.setTargetFragment ( this, 0 );
      pfd.show ( fragMgr, null );
    }
    else
    {
      super.onDisplayPreferenceDialog ( ttp );
    }
  }


  /**
   * Looks up the subclass's XML name among the app's xml resources. With no activity the resulting
   * NullPointerException is caught and the id stays 0, and a name with no match also yields 0;
   * both cases then throw BaseRuntimeException, so inflation never proceeds with id 0.
   */
  protected int getXmlResourceId ()
  {
    final SettingsBase sba = getSettingsActivity();

    int resourceId = 0;
    String xmlName = getPreferenceXmlName();

    try
    {
      resourceId = sba.getResources().getIdentifier ( xmlName, "xml", sba.getPackageName () );
    }
    catch ( Exception ex )
    {
      CLogger.logAtPriorityWithThrowable ( TAG, Log.ERROR, "getXMLResourceId -- problem getting resource id", ex );
    }

    if ( resourceId == defaultResId )
    {
      String errmsg = "failed to get resId for preference xml file: " + xmlName;

      CLogger.logAtPriority ( TAG, Log.ERROR, "getXMLResourceId -- " + errmsg );

      throw new BaseRuntimeException ( "getXMLResourceId -- " + errmsg );
    }

    return resourceId;
  }


  protected void finishActivity ()
  {
    SettingsBase parent = getSettingsActivity ();

    if ( parent != null )
    {
      parent.finish (); // sends us back to next most-recent activity
    }
  }


  /**
   * Removes the menu provider before finishing the activity; the home menu item leaves the screen
   * this way.
   */
  public void finishFragment ()
  {
    removeMenuProvider ();
    finishActivity ();
  }


  protected boolean isChecked ( final String key )
  {
    return CheckboxState.CHECKED == getCheckboxState ( key );
  }


  /**
   * The fragment's one main-thread Handler, so removePostedRunnables can remove what was posted.
   */
  protected Handler getHandler ()
  {
    return handler;
  }


  /**
   * Does nothing unless the activity reports dynamic mode. It then requires the activity's
   * registered fragment to be this instance; a mismatch is logged only when the activity holds
   * another fragment or this one still thinks it is associated, and returns in both cases. Then
   * listeners are removed, the screen from buildPreferenceScreen is emptied and the XML
   * reinflated; onPreferencesRebuilt runs even if that step threw.
   */
  public void rebuildPreferences ()
  {
    if ( hasDynamicSettings () )
    {
      final SettingsBase parent = getSettingsActivity();

      if ( parent == null )
      {
        CLogger.logAtPriority ( TAG, Log.ERROR, "Failed to get reference to owning activity. Yikes!!!" );
        return;
      }

      boolean attached = isAssociated ();
      PWPreferenceFragmentBase parentVersion = parent.getFragment ();

      if ( this != parentVersion ) // this IS possible...
      {
        if ( parentVersion != null || attached )
        {
          CLogger.logAtPriority ( TAG, Log.ERROR, "Parent has a " + (parentVersion == null ? "-null-" : "different") +
                                                  " fragment than us! Yikes!!!" );
        }
        
        return;
      }

      PreferenceScreen prefScreen = buildPreferenceScreen ();

      if ( prefScreen == null || !attached )
      {
        CLogger.logAtPriority ( TAG, Log.VERBOSE, "rebuildPrefsForFragment -- prefScreen is null!?" );
        return;
      }

      try
      {
        removePreferenceListeners ();
        prefScreen.removeAll ();

        reloadPreferences (); // inflates the prefs again
      }
      catch ( Exception e )
      {
        CLogger.logAtPriorityWithThrowable ( TAG, Log.ERROR, "rebuildPrefsForFragment -- problem getting prefs ready for rebuild: ", e );
      }

      onPreferencesRebuilt ();
    }
  }

  /**
   * Detaches the change listener of a single preference, for use in subclass versions of
   * removePreferenceListeners.
   */
  protected void clearPreferenceListener ( final Preference p )
  {
    if ( p == null )
    {
      return;
    }

    p.setOnPreferenceChangeListener ( null );
  }

  /**
   * Called from onDestroyView so no queued runnable runs against preferences after the view is
   * gone.
   */
  protected void removePostedRunnables ()
  {
    Handler h = getHandler ();

    if ( h == null )
    {
      CLogger.logAtPriority ( TAG, Log.ERROR, 
                              getClassname() + ".removePostedRunnablesForFragment -- handler was null. Unable to remove posted tasks!" );
      return;
    }

    h.removeCallbacksAndMessages ( null ); // null removes all callbacks and messages

    CLogger.logAtPriority( TAG, Log.VERBOSE, getClassname() + ".removePostedRunnablesForFragment -- done" );
  }

  /**
   * The base version removes nothing; it only logs a DataException when a subclass marked listener
   * removal as needed without overriding this. It is called from rebuildPreferences and, through
   * removeReferences, from onStop.
   */
  protected void removePreferenceListeners ()
  {
    if ( listenerRemovalNeeded )
    {
      DataException exc = new DataException ( getClassname() + " should implement removePreferenceListeners(); see example in PWPrefFragBase" );

      CLogger.logAtPriorityWithThrowable ( TAG, Log.ERROR, "PWPrefFragBase.removePreferenceListeners -- " + "missing implementation;",
          exc );
    }

    CLogger.logAtPriority ( TAG, Log.DEBUG, "PWPrefFragBase.removePreferenceListeners -- " + "Done" );
  }

  /**
   * Wraps removePreferenceListeners so a failure in a subclass override is logged instead of
   * escaping onStop.
   */
  protected void removeReferences ()
  {
    try
    {
      CLogger.logAtPriority ( TAG, Log.WARN, "PWPrefFragBase.removeReferences -- " + "Starting..." );

      removePreferenceListeners ();
       
      CLogger.logAtPriority ( TAG, Log.DEBUG, "PWPrefFragBase.removeReferences -- " + "fragment refs cleaned" );
    }
    catch ( Exception e )
    {
      CLogger.logAtPriorityWithThrowable ( TAG, Log.ERROR, "PWPrefFragBase.removeReferences -- " + "problem: ", e );
    }
    finally
    {
      CLogger.logAtPriority ( TAG, Log.WARN, "PWPrefFragBase.removeReferences -- " + "Done" );
    }
  }

  /**
   * Lets a subclass turn off the missing-implementation error once its listeners are handled.
   */
  protected void clearListenerRemovalNeeded ()
  {
    listenerRemovalNeeded = false;
  }

  /**
   * Associates with the parent activity and listens for preference dialog results.
   */
  @Override
  public void onCreate ( Bundle savedInstanceState )
  {
    associateWithActivity ();

    super.onCreate ( savedInstanceState );

    // Registered with this fragment as lifecycle owner, so results arrive only while it is at
    // least started and the listener is dropped when it is destroyed. Only the number type is
    // acted on: the preference with the reported key receives the value as given. For any other
    // type every bundle entry is logged as an error.
    getParentFragmentManager ().setFragmentResultListener ( PREF_REQ_KEY, this, new FragmentResultListener ()
    {
      @Override
      public void onFragmentResult ( @NonNull final String requestKey, @NonNull final Bundle result )
      {
        if ( ! PREF_REQ_KEY.equals ( requestKey ) )
        {
          return;
        }

        final String prefType = result.getString ( PREF_TYPE ); // identifies the kind of preference
        final String prefKey = result.getString ( PREF_KEY );
        final String prefVal = result.getString ( PREF_VAL );

        if ( PWXEditNumberPreference.TAG.equals ( prefType ) )
        {
          final PWXEditNumberPreference enp = findEditNumberPreference ( prefKey );

          if ( enp != null )
          {
            enp.setNumber ( prefVal ); // not validated here
          }
          else
          {
            CLogger.logAtPriority ( TAG, Log.ERROR, "PWPrefFragBase.onFragmentResult -- " + "failed to find PWXEditNumberPreference with key: " +
                                   prefKey );
          }
        }
        else
        {
          StringBuilder sb = new StringBuilder ( 200 );
          Set < String > keys = result.keySet ();

          if ( keys == null )
          {
            return;
          }

          for ( String key : keys )
          {
            sb.append ( key );
            sb.append ( "=" );
            sb.append ( result.get ( key ) );
            sb.append ( "\n" );
          }

          CLogger.logAtPriority ( TAG, Log.ERROR, "PWPrefFragBase.onFragmentResult -- " + "Don't know what to do with this result:\n" + sb );
        }
      }
    } );
  }


  /**
   * Called when our view hierarchy is being destroyed; removes any
   * runnables still posted to the handler.
   */
  @Override
  public void onDestroyView ()
  {
    // super.onDestroyView runs in finally so the framework teardown happens even if removing
    // runnables throws.
    try
    {
      CLogger.logAtPriority ( TAG, Log.ERROR, "onDestroyView -- " + "starting..." );
      removePostedRunnables ();
    }
    catch ( Exception e )
    {
      CLogger.logAtPriorityWithThrowable ( TAG, Log.ERROR, "onDestroyView -- " + "problem: ", e );
    }
    finally
    {
      super.onDestroyView ();
    }

    CLogger.logAtPriority ( TAG, Log.ERROR, "onDestroyView -- " + "done" );
  }


  @Override
  public void onPause ()
  {
    SettingsBase parent = getSettingsActivity ();

    // The activity writes or discards its changed prefs here, while still associated and before
    // the change listener is unregistered.
    if ( parent != null && isAssociated () )
    {
      parent.writeOrDiscardChanges ();
    }

    // The finally clears listening even when SharedPreferences are missing, so a later pause does
    // not try to unregister again.
    try
    {
      SharedPreferences preferences = getSharedPrefs ();

      if ( listening )
      {
        if ( preferences == null )
        {
          CLogger.logAtPriority ( TAG, Log.ERROR, "onPause -- " + "FAILED to get SharedPreferences; unable to unregister. Help!!!" );
          return;
        }

        preferences.unregisterOnSharedPreferenceChangeListener ( this ); // stop handling changes when we're not shown
      }
    }
    catch ( Exception e )
    {
      CLogger.logAtPriorityWithThrowable ( TAG, Log.ERROR, "onPause -- " + "problem: ", e );
    }
    finally
    {
      listening = false;
    }

    super.onPause ();

    CLogger.logAtPriority ( TAG, Log.INFO, getClassname()  + " ~ Fragment unregistered as pref change listener" );
  }


  @Override
  public void onResume ()
  {
    // Relinks first because onStop broke the association; setFragmentAttached and the rebuild
    // below happen only when that relink succeeded, and the method returns before both if no
    // SharedPreferences are available.
    associateWithActivity ();

    super.onResume ();

    SharedPreferences preferences = getSharedPrefs ();

    if ( preferences == null )
    {
      CLogger.logAtPriority ( TAG, Log.ERROR, "onResume -- " + "FAILED to get SharedPreferences; unable to register. Help!!!" );
      return;
    }

    preferences.registerOnSharedPreferenceChangeListener ( this );

    CLogger.logAtPriority ( TAG, Log.INFO, getClassname()  + " ~ Fragment registered as pref change listener" );

    listening = true; // so we'll unregister on pause

    SettingsBase parent = getSettingsActivity ();

    if ( parent == null || ! isAssociated () )
    {
      return;
    }

    parent.setFragmentAttached ( true );
    rebuildPreferences (); // will only rebuild if we have dynamic settings
  }
    
    
  /**
   * This callback is invoked when a shared preference is changed,
   * added, or removed. This may be called even the preference is set to
   * the same value as before.
   */
  @Override
  public void onSharedPreferenceChanged ( SharedPreferences sharedPreferences, String key )
  {
    // A null key is logged and not forwarded; the activity receives every other change along with
    // the preferences object.
    if ( key == null )
    {
      CLogger.logAtPriority ( TAG, Log.WARN, "PWPrefFragBase.onSharedPreferenceChanged -- " + "key is null. Ignoring..." );
      return;
    }

    SettingsBase parent = getSettingsActivity(); // may have backgrounded preferences, so we gotta check

    if ( parent == null )
    {
      CLogger.logAtPriority ( TAG, Log.WARN, 
                              "PWPrefFragBase.onSharedPreferenceChanged -- " + "parent activity is null. Ignoring..." );
      return;
    }

    parent.onSharedPreferenceChanged ( sharedPreferences, key ); // delegate to activity
  }


  @Override
  public void onStop ()
  {
    try
    {
      // Unlinks before removeReferences; an exception from either is logged so super.onStop still
      // runs.
      breakAssociation ();

      removeReferences ();
    }
    catch ( Exception e )
    {
      CLogger.logAtPriorityWithThrowable ( TAG, Log.ERROR, "onStop -- " + "problem: ", e );
    }

    super.onStop ();
  }

  @Override
  public void onViewCreated ( @NonNull View view, @Nullable Bundle savedInstanceState )
  {
    super.onViewCreated ( view, savedInstanceState );

    // A fresh provider is made each time the view is created, since the previous one was tied to
    // the old view lifecycle.
    menuProvider = createMenuProvider ();

    if ( menuProvider == null )
    {
      return;
    }

    try
    {
      MenuHost host = getMenuHost ();

      if ( host != null )
      {
        host.addMenuProvider ( menuProvider, getViewLifecycleOwner () ); // dropped when the view is destroyed
      }
    }
    catch ( Exception e )
    {
      CLogger.logAtPriorityWithThrowable ( TAG, Log.ERROR, "PWPrefFragBase.onViewCreated -- problem: ", e );
    }
    finally
    {
      // Invalidation runs in finally so the host queries menus again even if adding the provider
      // failed.
      invalidateMenuHost ();
    }
  }

  /**
   * Static screens inflate here once; dynamic ones are inflated instead by rebuildPreferences on
   * every resume.
   */
  @Override
  public void onCreatePreferences ( final Bundle bundle, final String s )
  {
    if ( ! hasDynamicSettings () )
    {
      reloadPreferences ();
    }
  }

  /**
   * Menu callbacks that leave contents, visibility and click handling to the parent activity
   * through the fragment's helper methods.
   */
  private class MenuCallbacks implements MenuProvider
  {
    /**
     * Inflates the parent activity's menu, if it has one.
     *
     * @param menu         The options menu in which you place your items.
     * @param menuInflater A MenuInflater instance to inflate menu XML.
     */
    @Override
    public void onCreateMenu ( @NonNull Menu menu, @NonNull MenuInflater menuInflater )
    {
      menu.clear (); // clear old items

      int menuResId = getMenuResId();

      // Ids of 0, and -1 when there is no activity, leave the menu empty.
      if ( menuResId > 0 )
      {
        menuInflater.inflate( menuResId, menu );
      }
    }

    /**
     * Shows or hides each menu item as decided by the parent activity.
     *
     * @param menu The options menu about to be shown.
     */
    @Override
    public void onPrepareMenu ( @NonNull Menu menu )
    {
      int numItems = menu.size ();

      for ( int i = 0; i < numItems; i++ )
      {
        MenuItem mi = menu.getItem ( i );

        if ( mi == null )
        {
          continue;
        }

        mi.setVisible ( ! shouldHideMenuItem ( mi ) );
      }
    }

    /**
     * Called when a menu item is selected.
     *
     * @param menuItem The menu item that was selected.
     * @return true if the selection was handled.
     */
    @Override
    public boolean onMenuItemSelected ( @NonNull MenuItem menuItem )
    {
      // The home item finishes the fragment and its activity; every other click goes to the
      // activity, and false is returned when there is none.
      if ( android.R.id.home == menuItem.getItemId () )
      {
        finishFragment ();
        return true;
      }

      return didHandleMenuSelection ( menuItem );
    }

    @Override
    public void onMenuClosed ( @NonNull final Menu menu )
    {
      // empty on purpose
    }
  }

}
