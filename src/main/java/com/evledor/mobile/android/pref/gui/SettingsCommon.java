package com.evledor.mobile.android.pref.gui;

import com.evledor.util.Alerter;
import com.evledor.mobile.android.util.AppUtils;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import androidx.annotation.Keep;
import android.util.Log;
import android.view.MenuItem;

import actionbar.ActionBarHelper;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.mobile.android.pref.widget.PWCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWDateTimePickerPreference;
import com.evledor.mobile.android.pref.widget.PWEditNumberPreference;
import com.evledor.mobile.android.pref.widget.PWEditTextPreference;
import com.evledor.mobile.android.pref.widget.PWListPreference;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.NotOverriddenException;
import com.evledor.offshore.R;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;
import com.evledor.offshore.pref.widget.PWPasswordPreference;
import com.evledor.util.SettingsInitializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base class for preference activities.
 * 
 * Tracks the preferences that were changed (the "dirty" list), saves or forwards them when the activity
 * pauses, and returns the list of changed keys to the caller when the activity finishes.
 * Also provides helpers to add preference widgets to a PreferenceGroup at runtime.
 */
public abstract class SettingsCommon extends AppCompatPreferenceActivity 
  implements SharedPreferences.OnSharedPreferenceChangeListener {
  
  /** Defines the action to take on the newly-changed prefs. */
  public enum ChangeAction {
    SAVE,     /* actually persist the prefs. */
    DISCARD,  /* discard the prefs. */
    NOTIFY,   /* simply notify that prefs have changed. */
  }
  
  /** Defines the mode of the prefs. DYNAMIC means they are built at runtime, STATIC mean [loaded] from a static .xml */
  public enum PrefMode {
    STATIC,
    DYNAMIC
  }
  
  /** Defines the source of a registration... ie. fragment (as opposed to an activity). */
  public enum ListenerSource {
    FRAGMENT,
    ACTIVITY,
    DONT_CARE,
  }
  
  private final static String TAG    = "SetCommon";
  private final static String DIE    = "!!!";
  
  private final static String GUI_PREF_FILE = "V2GUIPrefsFile";
  
  private final static String TOAST_TITLE_SEPARATOR = ":- ";
  
  private       String                  logTag             = CLogger.shortClassName(getClass().getName());

  String                                extraTitle;    // values for our return data
  String                                extraUrl;      //  ""
  String                                extraMappingName; //  ""

  
  private       ArrayList<String>       dirtyList;     // list of dirty (written to) preferences for this activity
  
  private       PreferenceScreen        preferenceScreen;  // main/root screen for this activity.
  
  private       ChangeAction            changeAction = ChangeAction.SAVE; // the action to take when prefs change.
  
  private       boolean                 embedded;      // indicates we're embedded somewhere (in particular, in a fragment).
  
  private       boolean                 initDone;      // indicates whether initPrefs() completed.
  private       boolean                 setupDone;     // indicates whether setupPrefs() successfully completed.
  private       boolean                 setupFinished; // indicates whether markSetupFinished() was called.
  private       boolean                 resetDone;     // indicates whether markResetDone() was called on destroy.
  private       boolean                 cleanupDone;   // indicates whether markCleanupDone() was called on destroy.
  boolean                               noBundleRequired; // indicates if outside [bundle] params are not required for this activity.

  private       boolean                        loadPrefResource; // indicates that onBuildHeaders() should load prefs from res vs fragment headers.
  private       SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener; // the listener we're using.
  
  private       ListenerSource                 listenerSource    = defaultListenerSource(); // the current source of the listener.
  
  private       PrefMode                       prefMode          = PrefMode.STATIC; // the mode of the prefs -- ie. dynamic [built at run-time] or static [from res].
  
  /** Returns the mapping name for this context. */
  private String getMappingName() { return getMappingKey(); }
  
  /** Returns true if this preference screen requires a bundle with data. Default is true. */
  private boolean isBundleRequired() { return !noBundleRequired; }

  /** Returns the list of prefs that have been written to. */
  private ArrayList<String> getDirtyList() { return dirtyList; }

  /**
   * Returns the current source of the registered listener -- eg. fragment, activity, etc.
   */
  private ListenerSource getListenerSource() { return listenerSource; }
  
  /**
   * Returns the current mode of the prefs.
   */
  private PrefMode getPrefMode() { return prefMode; }
  
  /**
   * Returns default source of the registered listener.
   */
  @SuppressLint("ObsoleteSdkInt")
  private static ListenerSource defaultListenerSource() {
    if (Build.VERSION.SDK_INT < 11)
      return ListenerSource.ACTIVITY;
    else
      return ListenerSource.FRAGMENT;
  }
  
  /** Clears the list of changed prefs. */
  private void clearDirtyList() {
    if (dirtyList != null)
      dirtyList.clear();
  }
  
  /** Sets up the action bar. */
  private void setupActionBar() { 
    ActionBarHelper.setupActionBar(getSupportActionBar(), getMappingName(), getActionBarTitle(), canRestoreState(), canRestoreState(), getLayoutInflater()); 
  }
  
  /* utility method for validating that cleanup completed... ie. child classes must always call super.markCleanupDone()... */
  /** Checks to see if cleanup completed. */
  private void checkCleanupCalled() throws NotOverriddenException {
    // Throws when cleanupDone was not set during onDestroy().
    if (!cleanupDone)
      throw new NotOverriddenException("SettingsCommon.cleanup() [" + getLogTag() + "] was not called. Did you forget to call super.cleanup() ?");
  }

  /* utility method for validating that initialization completed... ie. child classes must always call super.initPrefs()... */
  /** Checks to see if init completed. */
  private void checkInitCalled() throws NotOverriddenException {
    // Throws when initPrefs() did not reach the point that sets initDone, including when
    // SettingsInitializer.init() failed.
    if (!initDone)
      throw new NotOverriddenException("SettingsCommon.init() [" + getLogTag() + "] was not called. Did you forget to call super.init() ?");
  }
  
  /* utility method for validating that reset completed... ie. child classes must always call super.markResetDone()... */
  /** Checks to see if reset completed. */
  private void checkResetCalled() throws NotOverriddenException {
    if (!resetDone) 
      throw new NotOverriddenException("PWActivityBase.reset() [" + getLogTag() + "] was not called. Did you forget to call super.reset() ?");
  }

  /* utility method for validating that setup completed... ie. child classes must always call super.setupPrefs()... */
  /** Checks to see if setup completed. */
  private void checkSetupCalled() throws NotOverriddenException {
    // Throws when setupPrefs() did not reach the point that sets setupDone.
    if (!setupDone) 
      throw new NotOverriddenException("SettingsCommon.setup() [" + getLogTag() + "] was not called. Did you forget to call super.setup() ?");
  }
  
  /* utility method for validating that markSetupFinished() was called... */
  /** Checks to see if setupDone completed. */
  private void checkSetupDoneCalled() throws NotOverriddenException {
    // Throws when markSetupFinished() did not set setupFinished.
    if (!setupFinished) 
      throw new NotOverriddenException("SettingsCommon.setupDone() [" + getLogTag() + "] was not called. Did you forget to call super.setupDone() ?");
  }
  
  /* collects the keys that have changed... */
  /** Merges the persisted dirty keys into this activity's list and persists the result. */
  private ArrayList<String> collectDirtyKeys() {
    
    // get existing list
    ArrayList<String> existingDirtyList = loadDirtyList();

    // add any dirty keys from the existing list...
    int size = existingDirtyList == null ? 0 : existingDirtyList.size();
    if (size > 0) {
      for (String key : existingDirtyList) {
        // Skips the list key itself, so the persisted list never lists its own key.
        if (!key.equals("Internal_ChildpanePrefChangeList"))
          markKeyDirty(key); // mark it.
      }
    }
    
    int mysize;
    String list;

    // dirtyList is null until setupPrefs() runs; that case is persisted as null.
    if (null != dirtyList)
      mysize = dirtyList.size();
    else
      mysize = 0;
    
    // a list holding only the list key itself counts as empty
    if (1 == mysize) {
      dirtyList.remove("Internal_ChildpanePrefChangeList");
      mysize = dirtyList.size();
    }
    if (0 == mysize)
      list = null;
    else
      list = dirtyList.toString();
    // Writes null when the list is empty, so later loads see "[]" and parse to an empty list.
    OffshoreSettingsManager.saveSetting("Internal_ChildpanePrefChangeList", list); // persist it...
    
    return dirtyList;
  }
  
  /** Returns true if the source is supported; ACTIVITY is not. */
  private boolean supportsListenerSource(ListenerSource source) { return source != ListenerSource.ACTIVITY; }
  

  // runs the preference setup steps...
  /** Runs the setup steps. */
  private void runSetupSteps(boolean refresh) {
    
    refreshWhenChanged(refresh);
    
    setupPrefs();

    // check if setup() was called...
    checkSetupCalled();
    
    markSetupFinished();
    checkSetupDoneCalled();
    
  } // runSetupSteps
  

  /** Parses the persisted dirty list text, eg. "[ab, c, x, y, z]". */
  private static ArrayList<String> parseDirtyList(String listText) { 

    // trim list string 
    int length = listText == null ? 0 : listText.length();
    if (2 >= length) // looking for more than "[]"
      return new ArrayList<String>();

    listText = listText.substring(1, length-1); // trim outer brackets...
    // Splits on a comma followed by at most one space, so both "a, b" and "a,b" give ["a", "b"].
    String[] results = listText.split(",[ ]?");     // regex --> optional whitespace after ',' -- eg '----, ' or '---,'

    // must wrap result in new array list, otherwise get fixed-size list, and no can do remove() etc...
    ArrayList<String> list = new ArrayList<String>(Arrays.asList(results));
    return list;
    
  } // parseDirtyList
  
  
  //props
  /** Holds the name of the class for logging purposes. */
  protected String getLogTag() { return logTag; }
  

  /**
  * Returns the resource id of the headers xml. Subclasses must override.
  */
  protected abstract int getLayoutResId();

  // constructors
  public SettingsCommon() { } 

  // overrides
  /** Hook to mark setup as finished. */
  protected void markSetupFinished() { setupFinished = true; }
  
  /**
   * Hook to save the changed prefs.
   */
  protected void saveChangedPrefs() {

    // Merges the persisted list into dirtyList and writes it back before deciding anything, so the
    // persisted copy is updated even when the embedded check below returns early.
    collectDirtyKeys(); // update the dirty keys.
    boolean isTabletMode = AppUtils.isTabletDevice(this); // indicates if in tablet mode
    
    // When embedded, nothing is saved or notified unless in tablet mode with an action other than
    // NOTIFY.
    if (isEmbedded() && (!isTabletMode || ChangeAction.NOTIFY == changeAction)) { 
      // embedded: nothing to do unless in tablet mode with an action other than NOTIFY
      return;
    }
    
    ArrayList<String> changedList = getDirtyList();
    
    // Only SAVE keeps the list after saving. Every other action, DISCARD included, notifies
    // listeners and then empties the list.
    if (ChangeAction.SAVE == changeAction) {
      SettingsManager.updateSettingsFromGuiChanges(getSharedPreferences(getGuiPrefFileName(), getPrefFileMode()), changedList);
    }
    else {
      SettingsManager.notifyChangesForWebview(changedList, "SettingsCommon.saveChangedPrefs", RequestSource.NATIVE, null);
      // The list is emptied only after listeners have been notified.
      clearDirtyList(); // can discard changes...
    }
    
  } // saveChangedPrefs
    
  /**
   * Sets the current pref screen.
   * 
   * @param prefScreen
   */
  public void setMainPrefScreen(PreferenceScreen prefScreen) { preferenceScreen = prefScreen; }
  
  /* marks cleanup as done... */
  protected void markCleanupDone() { cleanupDone = true; }


  /** Notifies that the single key has changed. */
  protected void persistDirtyKey(String key) {
    ArrayList<String> changedList = new ArrayList<String>();
    changedList.add(key);
    // Notifies listeners about this one key only. Nothing is written to the dirty list.
    OffshoreSettingsManager.notifyChangesForWebview(changedList, "SettingsCommon.persistDirtyKey", RequestSource.NATIVE, null);
  }
  
  /**
   * Hook for when activity is finished. 
   */
  @Override 
  public void finish() {

    returnChangedPrefs(); // notify owner
    // The fragment reference is dropped before super.finish().
    pwPrefFragment = null; // no longer need it
    PWSharedSettings.savePrefs();
    Alerter.dismissCurrent();

    super.finish();
    
    String msg;
    msg = "SettingsCommon.finish() [" + getLogTag() +  "]... done.";
    
  } // finish
  
  
  /** Retrieves and validates the extra bundle params. */
  protected boolean loadBundleParams() {
    Intent it = getIntent(); 
    if (null == it) {
      CLogger.warn(TAG, "SettingsCommon.getBundleParams [" + getLogTag() +  "] -- intent is null!... EXITING!");
      return false;
    }
    
    Bundle b = it.getExtras(); 
    if (null == b) {
      CLogger.warn(TAG, "SettingsCommon.getBundleParams [" + getLogTag() +  "] -- called without 'extras'... EXITING!");
      return false;
    }
    
    // look for Bundle parameters
    String url = b.getString("com.evledor.mobile.android.menu.EXTRA_URL"); 
    // A null URL, or the value "/dontloadthisnonsense", counts as invalid. Mapping name and title
    // may be null.
    if (null == url || url.equals("/dontloadthisnonsense")) { 
      CLogger.infoWithTag(TAG, "SettingsCommon.getBundleParams [" + getLogTag() +  "] --  called with invalid/Null 'EXTRA_URL'... EXITING!");
      return false;
    }
    
    extraUrl         = url;
    extraMappingName = b.getString("com.evledor.mobile.android.menu.EXTRA_MAPPINGNAME");
    extraTitle       = b.getString("com.evledor.mobile.android.menu.EXTRA_TITLE");
    
    return true;
  } // loadBundleParams

  
  /**
   * Checks to see if fragment is valid: either listed in the headers loaded by onBuildHeaders, or isKnownFragment().
   * 
   * @param fragmentName  The name of the fragment candidate.
   * 
   * @return  true if the fragment is valid.
   */
  @Override
  @TargetApi(19)
  protected boolean isValidFragment (String fragmentName) {
    
    if (fragmentNames != null && fragmentNames.size() != 0 && fragmentNames.contains(fragmentName))
      return true;
    
    if (isKnownFragment(fragmentName))
      return true;
    
    CLogger.warn(TAG, "isValidFragment -- failed to match fragmentName: " + fragmentName);
    return false; // invalid...
    
  } // isValidFragment
  

  // concrete classes must override.
  /** Returns the text to display in the action bar. */
  protected abstract String getActionBarTitle();
  
  /** true if the fragment is known. */
  protected abstract boolean isKnownFragment(String fragmentName);
  
  // concrete classes must override...
  protected abstract String getMappingKey();

  
  /** Collects the fragment names of the headers. */
  private void collectFragmentNames(List<Header> prefFragments) {

    fragmentNames.clear();
    
    if (null != prefFragments) {
      for (Header header : prefFragments)
        fragmentNames.add(header.fragment);
    }
    return;
  } // collectFragmentNames()
  private List<String> fragmentNames = new ArrayList<String>(); // holds list of fragment names -- filled from onBuildHeaders, used in isValidFragment()
  
  
  private PWPreferenceFragment pwPrefFragment;

  /**
   * Returns the main PWPreference fragment.
   * @return  The main fragment for the host activity
   */
  protected PWPreferenceFragment getPWPrefFragment() {
    return pwPrefFragment;
  }
  
  /** Returns a handler on the main looper. */
  public Handler createMainHandler() { return new Handler(Looper.getMainLooper()); }; 


  /** Hook to create the fragment. */
  protected void createPWPrefFragment() {
    // Logs a warning by default. Subclasses with sub-panes are expected to override this.
    CLogger.warn(TAG, "SetCommon.getPWPrefFragment -- subclasses, particularly ones that implement 'sub-panes' should override this!");
  }
  

  /** Returns the current preference screen for activity. */
  public PreferenceScreen getMainPrefScreen() { return preferenceScreen; }
 
  
  /** Builds the prefs at runtime; must be overridden by subclasses that use it. */
  protected void buildDynamicPrefs(PreferenceScreen prefScreen) {
    // Subclasses using DYNAMIC mode must override this, or it throws.
    throw new NotOverriddenException(getLogTag() + ".buildDynamicPrefsForActivity -- must be overriden in activity subclass!");
  }
  
  
  /**
   * Called when the activity needs its list of headers built.
   * In multi-pane mode (and headers not hidden) the headers are loaded from getLayoutResId(),
   * otherwise the prefs resource is to be loaded directly.
   * 
   * @param target The list to fill with the headers.
   */
  @Override
  @TargetApi(11)
  public void onBuildHeaders(List<PreferenceActivity.Header> target) {
    
    boolean hidingHeaders = onIsHidingHeaders();
    // Headers are loaded only in multi-pane mode with headers shown. Otherwise loadPrefResource is
    // set so the prefs resource is loaded directly.
    if (!hidingHeaders && onIsMultiPane()) {
      loadHeadersFromResource(getLayoutResId(), target);
      collectFragmentNames(target); // get fragment names...
    }
    else {
      String msg = getLogTag() + ".onBuildHeaders(post-HoneyComb) -- request load of prefs resource (ie. _not_ via header)";
      loadPrefResource = true;
    }
    
    String msg;
    msg = "onBuildHeaders -- mLoadPrefResource? " + loadPrefResource; 
    
    return;
    
  } // onBuildHeaders
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    refreshOnConfigChange();
  }
  
  /**
   * Calls initPrefs(), runs the setup steps, and validates that the required methods were called in child classes (if overridden).
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) { 

    try {
      
      super.onCreate(savedInstanceState);
      
      // perform startup...
      initPrefs();
      
      // check if init was called... 
      checkInitCalled();
      
      runSetupSteps(true);
      
      String msg;
      msg = getLogTag() + ".onCreate.... done.";
      
    } // try
    catch (Exception ex) {
      
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in SettingsCommon.onCreate", ex);

    } // catch

  } // onCreate
  
  
  @Override
  protected void onDestroy () {
    
    super.onDestroy();

    markCleanupDone();
    
    // check if cleanup was called...
    checkCleanupCalled();

    markResetDone();
    
    // check if reset was called...
    checkResetCalled();

    CLogger.debug(DIE, "onDestroy(" + getLogTag() + ") -- DONE!");
    
    return;
    
  } // onDestroy  
  
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean onIsHidingHeaders() {
    boolean ret = super.onIsHidingHeaders();
    String  msg;
    msg = getLogTag() + ".onIsHidingHeaders: " + ret;
    
    return ret;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean onIsMultiPane() {
    boolean isMultiPane = super.onIsMultiPane();
    if (!isMultiPane) {
      // R.bool.dualPanePrefs can force multi-pane on when the platform would not choose it. It
      // never turns multi-pane off.
      isMultiPane = getResources().getBoolean(R.bool.dualPanePrefs); // allow forcing via resource setting
      if (isMultiPane)
        CLogger.infoWithTag(TAG, "onIsMultiPane() -- overriding preferMultiPane via res setting 'dualPanePrefs'; [eg for Nexus 7]");
    }
    return isMultiPane;
  }
  
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
          // The home button finishes the activity, so the changed prefs are returned as a result.
          finish(); // go back to parent activity...
          return true;

    }  // switch      
    
    return super.onOptionsItemSelected(item); 
    
  } // onOptionsItemSelected
  
  /* Save the list of changed prefs. */
  @Override 
  protected void onPause() {
    
    String msg;
    msg = getLogTag() + "onPause -- starting...";
    
    // Runs before saveChangedPrefs(), so the downloader is inactive while the changes are saved.
    BaseDownloader.setRebuildAllowed(false);
    
    // Changes are saved before super.onPause().
    saveChangedPrefs();
    
    super.onPause(); 

    // Called after super.onPause(), with 0 for both animations, so the exit transition is not
    // animated.
    overridePendingTransition(0, 0); // do not animate exit transition...

    String className;
    className = getLogTag();
    msg = className + ".onPause -- done.";

  } // onPause

  @Override
  protected void onResume() { 
    String msg;
    msg = getLogTag() + ".onResume -- starting...";
    super.onResume(); 
    msg = getLogTag() + ".onResume -- done.";
    return;
  }

  /**
   * Called when a shared preference changes; tracked keys are added to the dirty list.
   * 
   * @param sharedPreferences The changed shared preferences.
   * @param key The changed preference's key.
   */
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    if (isTrackedKey(key)) {
      addDirtyKey(key);
      String msg = "pref changed ; key: " + key;
    }
    else {
      String msg = "pref changed but IGNORING!!! ; key: " + key;
    }
    
  } // onSharedPreferenceChanged
  

  /* hook to refresh on configuration change... */
  protected void refreshOnConfigChange() {
    // Refreshes on a configuration change only when shouldRefreshOnChange() allows it.
    if (shouldRefreshOnChange())
      recreate(); 
  }
  
  
  /**
   *  Initialises the settings; sub/concrete classes overriding this must call super.
   */
  protected void initPrefs() {

    // initDone is set only when SettingsInitializer.init() returns normally. A failure is logged,
    // and checkInitCalled() then throws.
    try {
      SettingsInitializer.init(this);
      initDone = true;
      
    }
    catch (Exception ex) {
      CLogger.errorWithThrowable(TAG, "Problem in SettingsCommon.init()", ex);
    }
    
    return;

  } // initPrefs()
  
  /** Rebuilds the action bar and options menu on the main thread, after a short delay. */
  @Keep
  public void refreshActionBar() {
    
    Runnable task = new Runnable() {
      
      private static final String TASK_TAG = "T-refreshActionBar";
      
      public void run() {
        
        String previousName = Thread.currentThread().getName();
        try { 
          Thread.currentThread().setName(TASK_TAG);
          setupActionBar();
          invalidateOptionsMenu(); // cause onCreateOptions to be called.
        }
        catch (Exception ex) {
          CLogger.errorWithThrowable(TASK_TAG, "Problem in " + TASK_TAG, ex);
        }
        Thread.currentThread().setName(previousName);
        
      } // run
      
    };
    
    Handler handler = createMainHandler();
    if (handler != null)
      handler.postDelayed(task, 100L); // start...
    
    return;
    
  } // refreshActionBar
  

  
  protected boolean canRestoreState() { return true; }
  
  /** true if we're embedded, ie. in a fragment. */
  protected boolean isEmbedded() { return embedded; }


  /*
   * Only passes the orientation on when it differs from the current one.
   * 
   *   @param requestedOrientation  -- the explicit orientation to provide.
   */
  @Override
  public void setRequestedOrientation(int requestedOrientation) {
    
    int currentOrientation = getRequestedOrientation();

    String msg;
    msg = "setRequestedOrientation -- currentOrientation: " + currentOrientation + " ; newOrientation: " + requestedOrientation;
    
    if (requestedOrientation == currentOrientation)
      return;
    
    
    super.setRequestedOrientation(requestedOrientation);
    
  } // setRequestedOrientation
  
  /**
   *  Refreshes the pref fragment, if there is one.
   */
  protected void refreshPWPrefFragment() {
  
    PWPreferenceFragment prefFragment = getPWPrefFragment();
    if (null != prefFragment) { 
       prefFragment.rebuildPrefs();
    }
  
  } // refreshPWPrefFragment
  
  /* marks reset as complete... */
  protected void markResetDone() { resetDone = true; }


 
  /** Clears the child panel changed pref list. */
  protected void clearChildPaneChangeList() { 
    OffshoreSettingsManager.saveSetting("Internal_ChildpanePrefChangeList", null);
    persistDirtyKey("Internal_ChildpanePrefChangeList");
  } // clearChildPaneChangeList
  
  
  /**
   * Returns the changed prefs to the caller via the activity result.
   */
  protected void returnChangedPrefs() {
    
    saveChangedPrefs(); // save before returning to caller...
    
    if (!isEmbedded()) {
      Intent data = new Intent();
      ArrayList<String> changedList = getDirtyList();
      String changedPrefList;
      int numChanges;
      numChanges = changedList == null ? 0 : changedList.size();
      changedPrefList = changedList == null ? null : changedList.toString();
      String msg;
      msg = "returnChangedPrefs -- changedPrefs: " + changedPrefList; 
      
      data.putExtra("com.evledor.pref.change.list", changedPrefList);
      data.putExtra("com.evledor.mobile.android.menu.EXTRA_URL", extraUrl);
      data.putExtra("com.evledor.mobile.android.menu.EXTRA_MAPPINGNAME", extraMappingName);
      data.putExtra("com.evledor.mobile.android.menu.EXTRA_TITLE", extraTitle);
      
      // The list text is already in data, so the persisted copy can be cleared here.
      clearChildPaneChangeList(); // always clear out, as we've returned the data in data
      clearDirtyList();
      
      setResult((numChanges > 0 ? RESULT_OK : RESULT_CANCELED), data);
    }
    
  } // returnChangedPrefs
  
  
  /* marks bundle as not required. */
  protected void markBundleNotRequired() { noBundleRequired = true; }
  
  
  /** true if the prefs are built at runtime. */
  public boolean isDynamic() { return PrefMode.DYNAMIC == getPrefMode(); }
  
  
  /**
   *  Sets up the prefs: loads the bundle params, creates the fragment and sets up the action bar.
   *  Sub/concrete classes overriding this must call super.
   */
  protected void setupPrefs() {
    
    dirtyList = new ArrayList<String>();
    
    boolean bundleOk;
    if (isBundleRequired())
      bundleOk = loadBundleParams();
    else {
      // Extras are still stored when present, even though their absence is not an error here.
      loadBundleParams(); // optional params...
      bundleOk = true;
    }
    
    if (!bundleOk) {
      String msg = "SettingsCommon.setup() [" + getLogTag() + "] -- bundle is _NOT_ OK! << Did you forget to add the required values? Exiting!!";
      CLogger.error(TAG, msg);
      finish();
      throw new NotOverriddenException(msg);
    }
    
    onPrefsReady(false);
    createPWPrefFragment();
    setupActionBar();
    
    setupDone = true;
    
  } // setupPrefs
  
  
  /** Sets the source of the registered listener. */
  private void setPrefChangeListenerSource(ListenerSource source) {
    if (AppUtils.isDebugEnabled() && !supportsListenerSource(source))
      throw new NotOverriddenException(getLogTag() + ".setPrefChangeListenerSource -- invalid source: " + source.toString());
    listenerSource = source;
  }
  
  
  /** Sets the mode of the prefs. */
  public void setPrefMode(PrefMode mode) { prefMode = mode; }
  
  
  /** Hook to indicate to fw that prefs have changed. */
  protected void refreshWhenChanged(boolean updateNow) {
    if (updateNow && setupFinished)
      if (shouldRefreshOnChange())
        recreate();
    
  }
  
  
  /** Called when the prefs are ready... sub-class if you need to do something further. */
  public void onPrefsReady(boolean isDynamic) { }
  
  /** Removes the key from the dirty list. */
  protected void removeKeyFromDirtyList(String key) {
    
    // A null list means setupPrefs() has not run yet. The call is logged and ignored.
    if (null == getDirtyList()) {
      CLogger.warn(TAG, "removeKeyFromDirtyList -- attempting to remove key[" + key + "], but dirty list is null!");
      return;
    }
    
    if (dirtyList.contains(key)) {
      dirtyList.remove(key);
      String msg;
      msg = " . removing key: " + key;
    }
    else
      CLogger.infoWithTag(TAG, "removeKeyFromDirtyList -- key does not exist (ok for buttons): " + key);
  
  } // removeKeyFromDirtyList
  
  
  /** Sets the ChangeAction */
  public void setChangeAction(ChangeAction action) { changeAction = action; }
  
  
  /* allows sub-classes to set the embedded flag... */
  protected void setEmbedded(boolean flag) { embedded = flag; }

  /* indicates that the specified key is in the dirty list... */
  protected boolean isDirtyKey(String key) { 
  
    if (null == key) {
      return false;
    }
    
    int size;
    ArrayList<String> list = getDirtyList();
    size = list == null ? 0 : list.size();
    if (0 == size)
      return false;
    return list.contains(key);
  
  } // isDirtyKey

  public void setPWPrefFragment(PWPreferenceFragment prefFragment) {
    this.pwPrefFragment = prefFragment;
  }
  
  /**
   * Checks to see if the specified key is to be tracked; keys starting with "Dev_" are not.
   */
  protected boolean isTrackedKey(String key) {
    return !(null != key && key.startsWith("Dev_"));
  }
  
  /**
   * Loads the persisted list of dirty keys.
   */
  protected ArrayList<String> loadDirtyList() {
    
    // load list from persisted source //
    String savedDirtyListStr = null;
    try {
      savedDirtyListStr = SettingsManager.getSettingAsStringOrDefault("Internal_ChildpanePrefChangeList", "[]");
    }
    catch (Exception ex) { 
      CLogger.logAtPriorityWithThrowable(TAG, Log.VERBOSE, "getDirtyList -- problem getting key: " + "Internal_ChildpanePrefChangeList", ex); 
      savedDirtyListStr = null;
    }

    // return parsed list
    return parseDirtyList(savedDirtyListStr);

  } // loadDirtyList
  
  /** true if the activity is finishing. */
  protected boolean isClosing() { return isFinishing(); }
  
  // utility methods used to create preference elements
  
  /**
   * Adds a list Preference to specified parent
   * 
   *@param parent  The parent PreferenceGroup to which the preference is added.
   *@param key  The key for the preference; must not be null.
   *@param title The title of the preference
   *@param listTitle The title of the list dialog.
   *@param dependency  The key naming the dependent preference.  Pass null if there are no dependencies.
   *@return The PWListPreference that was added.  If adding fails, returns null.
   */
  protected static PWListPreference addListPreference(Context context, PreferenceGroup parent, String key, String title, String listTitle, String dependency) {
    if (key == null) {
      CLogger.warn(TAG, "addListPreference -- must provide a key value!");
      throw new NotOverriddenException("addListPreference -- must provide a key value!");
    }
    PWListPreference listPref = new PWListPreference(context);
    listPref.setKey(key);
    listPref.setTitle(title);
    listPref.setDialogTitle(listTitle);
    if (!parent.addPreference(listPref)) {
      CLogger.infoWithTag(TAG, "Failed to add list preference to parent");
      return null;
    }
    if (dependency != null)
      listPref.setDependency(dependency);

    return listPref;
  }

  /**
   * Adds a password preference to specified parent
   * 
   *@param parent  The parent PreferenceGroup to which the preference is added.
   *@param key  The key for the preference; must not be null.
   *@param title The title of the preference and its dialog.
   *@param summary The dialog message.  If null, no message is set.
   *@param defVal The default value.
   *@param dependency  The key naming the dependent preference.  Pass null if there are no dependencies.
   *@return The PWPasswordPreference that was added.  If adding fails, returns null.
   */
  protected static PWPasswordPreference addPasswordPreference(Context context, PreferenceGroup parent, String key, String title, String summary, String defVal, String dependency) {

    if (key == null) {
      CLogger.warn(TAG, "addPasswordPreference -- must provide a key value!");
      throw new NotOverriddenException("addPasswordPreference -- must provide a key value!");
    }
    
    PWPasswordPreference passwordPreference = new PWPasswordPreference(context);
    
    passwordPreference.setKey(key);
    passwordPreference.setTitle(title);
    passwordPreference.setDialogTitle(title);
    // Sets both the default and the current text to defVal.
    passwordPreference.setDefaultValue(defVal);
    passwordPreference.setText(defVal);
    
    if (summary != null)
      passwordPreference.setDialogMessage(summary);
    
    if (!parent.addPreference(passwordPreference)) {
      CLogger.infoWithTag(TAG, "Failed to add password preference to parent");
      return null;
    }
    if (dependency != null)
      passwordPreference.setDependency(dependency);
    
    return passwordPreference;
  }

  /**
   * Adds a text preference to specified parent
   * 
   *@param parent  The parent PreferenceGroup to which the preference is added.
   *@param key  The key for the preference; must not be null.
   *@param title The title of the preference and its dialog.
   *@param summary The dialog message.  If null, no message is set.
   *@param defVal The default value.
   *@param dependency  The key naming the dependent preference.  Pass null if there are no dependencies.
   *@return The PWEditTextPreference that was added.  If adding fails, returns null.
   */
  protected static PWEditTextPreference addTextPreference(Context context, PreferenceGroup parent, String key, String title, String summary, String defVal, String dependency) {

    if (key == null) {
      CLogger.warn(TAG, "addTextPreference -- must provide a key value!");
      throw new NotOverriddenException("addTextPreference -- must provide a key value!");
    }
    
    PWEditTextPreference textPreference = new PWEditTextPreference(context);
    
    textPreference.setKey(key);
    textPreference.setTitle(title);
    textPreference.setDialogTitle(title);
    // Sets both the default and the current text to defVal.
    textPreference.setDefaultValue(defVal);
    textPreference.setText(defVal);
    
    if (summary != null)
      textPreference.setDialogMessage(summary);
    
    if (!parent.addPreference(textPreference)) {
      CLogger.infoWithTag(TAG, "Failed to add edittext preference to parent");
      return null;
    }
    if (dependency != null)
      textPreference.setDependency(dependency);
    
    return textPreference;
  }

  /**
   * Adds a PreferenceCategory section to specified parent
   * 
   *@param parent  The parent PreferenceGroup to which the preference category is added.
   *@param key  The key for the installed preference category.  If null, no key is set.
   *@param title The title of the preference category
   *@param summary The summary for the preference category.  If null, the summary is not set.
   *@param dependency  The key naming the dependent preference.  Pass null if there are no dependencies.
   *@return The PreferenceCategory that was added.  If adding fails, returns null.
   */
  protected static PreferenceCategory addPreferenceCategory(Context context, PreferenceGroup parent, String key, String title, String summary, String dependency) {
    
    PreferenceCategory category = new PreferenceCategory(context);
    
    // Unlike most helpers, the key is optional for categories and plain preferences.
    if (key != null)
      category.setKey(key);
    category.setTitle(title);
    if (summary != null)
      category.setSummary(summary);
    category.setLayoutResource(R.layout.custom_preference_category_with_summary);
    category.setEnabled(true);
    if (!parent.addPreference(category)) {
      CLogger.infoWithTag(TAG, "Failed to add category to parent");
      return null;
    }
    if (dependency != null)
      category.setDependency(dependency);
    
    return category;
  }

  /**
   * Adds a Checkbox preference to specified parent
   * 
   *@param parent  The parent PreferenceGroup to which the preference is added.
   *@param key  The key for the preference; must not be null.
   *@param title The title of the preference
   *@param value The default Boolean value for the preference 
   *@param dependency  The key naming the dependent preference.  Pass null if there are no dependencies.
   *@return The PWCheckBoxPreference that was added.  If adding fails, returns null.
   */
  protected static PWCheckBoxPreference addCheckBoxPreference(Context context, PreferenceGroup parent, String key, String title, boolean value, String dependency) {
    if (key == null) {
      CLogger.warn(TAG, "addCheckBoxPreference -- must provide a key value!");
      throw new NotOverriddenException("addCheckBoxPreference -- must provide a key value!");
    }
    PWCheckBoxPreference checkbox = new PWCheckBoxPreference(context);
    checkbox.setKey(key);
    checkbox.setTitle(title);
    checkbox.setEnabled(true);
    checkbox.setDefaultValue(value);
    if (!parent.addPreference(checkbox)) {
      CLogger.infoWithTag(TAG, "Failed to add checkbox to parent");
      return null;
    }
    if (dependency != null)
      checkbox.setDependency(dependency);

    return checkbox;
  }

  /** Adds a non-selectable note preference to specified parent; a null title is shown as " ". */
  protected static Preference addPlainPreference(Context context, PreferenceGroup parent, String key, String title, String dependency) {
    Preference preference = new Preference(context);
    if (key != null)
      preference.setKey(key);
    preference.setLayoutResource(R.layout.custom_note_preference);
    // A null title is shown as a single space.
    preference.setTitle(title == null ? " " : title);
    // Plain preferences are notes and cannot be selected.
    preference.setSelectable(false);
    if (!parent.addPreference(preference)) {
      CLogger.infoWithTag(TAG, "Failed to add plain preference to parent");
      return null;
    }
    if (dependency != null)
      preference.setDependency(dependency);

    return preference;
  }

  /**
   * Adds a Numeric preference to specified parent
   * 
   *@param parent  The parent PreferenceGroup to which the preference is added.
   *@param key  The key for the preference; must not be null.
   *@param title The title of the preference and its dialog.
   *@param summary The dialog message.  If null, no message is set.
   *@param value The initial String value for the preference 
   *@param dependency  The key naming the dependent preference.  Pass null if there are no dependencies.
   *@return The PWEditNumberPreference that was added.  If adding fails, returns null.
   */
  protected static PWEditNumberPreference addNumericPreference(Context context, PreferenceGroup parent, String key, String title, String summary, String value, String dependency) {
    if (key == null) {
      CLogger.warn(TAG, "addNumericPreference -- must provide a key value!");
      throw new NotOverriddenException("addNumericPreference -- must provide a key value!");
    }
    
    PWEditNumberPreference numericPreference = new PWEditNumberPreference(context);
    
    numericPreference.setKey(key);
    numericPreference.setTitle(title);
    numericPreference.setDialogTitle(title);
    // Sets the default, the number text and the plain text to the same value.
    numericPreference.setDefaultValue(value);
    numericPreference.setNumberText(value); 
    numericPreference.setText(value);
    
    if (summary != null)
      numericPreference.setDialogMessage(summary);
    
    if (!parent.addPreference(numericPreference)) {
      CLogger.infoWithTag(TAG, "Failed to add numeric preference to parent");
      return null;
    }
    if (dependency != null)
      numericPreference.setDependency(dependency);
    
    return numericPreference;
  }

  
  /** 
   * Adds a button preference widget.  
   * 
   *@param parent  The parent PreferenceGroup to which the preference is added.
   *@param key  The key for the preference; must not be null.
   *@param text The title of the button
   *@param summary The summary.  If null, no summary is set.
   *@param dependency  The key naming the dependent preference.  Pass null if there are no dependencies.
   *@param layoutResId The layout resource of the button.
   *@return The Preference that was added.  If adding fails, returns null.
   */
  protected static Preference addButtonPreference(Context context, PreferenceGroup parent, String key, String text, String summary, String dependency, int layoutResId) {
    
    if (key == null) {
      CLogger.warn(TAG, "addButtonPreference -- must provide a key value!");
      throw new NotOverriddenException("addButtonPreference -- must provide a key value!");
    }

    Preference buttonPreference = new Preference(context);
    buttonPreference.setKey(key);
    buttonPreference.setLayoutResource(layoutResId);
    buttonPreference.setTitle(text);
    if (summary != null)
      buttonPreference.setSummary(summary);
    // Buttons stay selectable and enabled so they respond to clicks; a button key is removed from
    // the dirty list without error even when absent.
    buttonPreference.setSelectable(true);
    buttonPreference.setEnabled(true);

    if (!parent.addPreference(buttonPreference)) {
      CLogger.infoWithTag(TAG, "Failed to add button preference to parent");
      return null;
    }
    if (dependency != null)
      buttonPreference.setDependency(dependency);
  
    return buttonPreference;
    
  } // addButtonPreference
  
  
  /**
   * A date time picker preference.
   *@param parent  The parent PreferenceGroup to which the preference is added.
   *@param key  The key for the preference; must not be null.
   *@param title The title of the preference and its dialog.
   *@param summary The dialog message.  If null, no message is set.
   *@param dependency  The key naming the dependent preference.  Pass null if there are no dependencies.
   *@return The PWDateTimePickerPreference that was added.  If adding fails, returns null.
   */
  protected static PWDateTimePickerPreference addDateTimePickerPreference(Context context, PreferenceGroup parent, String key, String title, String summary, String dependency) {

    if (key == null) {
      CLogger.warn(TAG, "addDateTimePickerPreference -- must provide a key value!");
      throw new NotOverriddenException("addDateTimePickerPreference -- must provide a key value!");
    }
    
    PWDateTimePickerPreference dateTimePickerPreference = new PWDateTimePickerPreference(context);
    
    dateTimePickerPreference.setKey(key);
    dateTimePickerPreference.setTitle(title);
    dateTimePickerPreference.setDialogTitle(title);
    
    if (summary != null)
      dateTimePickerPreference.setDialogMessage(summary);
    
    if (!parent.addPreference(dateTimePickerPreference)) {
      CLogger.infoWithTag(TAG, "Failed to add date time picker preference to parent");
      return null;
    }
    if (dependency != null)
      dateTimePickerPreference.setDependency(dependency);
    
    return dateTimePickerPreference;
    
  } // addDateTimePickerPreference
  
  
  /**
   * A wrapper method for registering a change listener.
   */
  public void registerPrefChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener, ListenerSource source) {
    
    String msg;
    msg = "registerPrefChangeListener -- source: " + source;
    
    // Runs before the new listener is registered, so the old one is dropped first.
    unregisterPrefChangeListener(source); // always do...
    
    SharedPreferences myPrefs = getSharedPreferences(getGuiPrefFileName(), getPrefFileMode()); 
    prefChangeListener = listener;
    myPrefs.registerOnSharedPreferenceChangeListener(prefChangeListener);
    setPrefChangeListenerSource(source);
    
  } // registerPrefChangeListener
  

  /**
   * A wrapper method to clean up the listener.
   */
  public void unregisterPrefChangeListener(ListenerSource source) {

    ListenerSource currSource = getListenerSource();
    if (null != currSource && currSource != ListenerSource.DONT_CARE && source != ListenerSource.DONT_CARE && currSource != source) {
      CLogger.error(TAG, getLogTag() + " Trying to unregister a listener for the wrong source. Current source: " + currSource.toString() + " ; expected source " + source.toString() + " -- Exiting...");
      return;
    }
    
    SharedPreferences myPrefs = getSharedPreferences(getGuiPrefFileName(), getPrefFileMode());
    if (null != prefChangeListener)
      myPrefs.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
    prefChangeListener = null;
    
    setPrefChangeListenerSource(ListenerSource.DONT_CARE);
    
  } // unregisterPrefChangeListener
    

  /** Adds the key to the list of changed keys. */
  private void addDirtyKey(String key) {

    if (null == getDirtyList()) {
      CLogger.warn(TAG, "addKey -- attempting to add key[" + key + "], but mDirtyList is null!");
      return;
    }
    
    // Keeps the list free of duplicates, so re-merging the persisted list on every save does not
    // grow it.
    if (!isDirtyKey(key)) { // add if not already in the list...
      dirtyList.add(key);
      String msg;
      msg = " . adding key: " + key;
    }

  } // addDirtyKey
  
  /**
   * Marks the specified key as dirty by adding it to the dirty list directly.
   * @param key  The key to mark as dirty.
   */
  protected void markKeyDirty(String key) {
    addDirtyKey(key);
  }
  
  /** Stubbed method for controlling whether the action bar state can be restored. */
  protected boolean shouldRefreshOnChange() { return true; };

  
  
  /** Returns the name of the GUI prefs file. */
  public static String getGuiPrefFileName() {
    return GUI_PREF_FILE;

  }
  
  
  /** Returns the mode of the GUI prefs file. */  
  public static int getPrefFileMode() {
    
    // The GUI prefs file is always opened with MODE_PRIVATE.
    int pFMode = Context.MODE_PRIVATE;
    return pFMode;
    
  } // getPrefFileMode
  

  
} // class SettingsCommon
