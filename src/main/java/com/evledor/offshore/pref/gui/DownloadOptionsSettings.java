/*
 * Runs the download options settings screen, where the user checks what is selected and moves on
 * to account selection or the download method screen. While the screen is up,
 * onSharedPreferenceChanged records changes to a fixed set of download keys in changedKeys and
 * passes them to the base class through loadDirtyList. The menu item calls
 * onDownloadButtonClicked, which calls checkSelectionsAndNotify; that method posts its result to
 * the main handler, which either shows a dialog or opens the account or download method activity.
 * The two result launchers have to be registered in registerLaunchers before either start method
 * runs. onResume asks BaseDownloader to rebuild, and the rebuild event in onMessageEvent posts the
 * new download size.
 */
package com.evledor.offshore.pref.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.sm.SettingsPrefs;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;
import com.evledor.offshore.account.AccountSelectionActivity;
import com.evledor.offshore.eventbus.BaseDownloaderDownloadsRebuilt;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.eventbus.DownloadsSizeUpdate;
import com.evledor.offshore.menu.DownloadMethodActivity;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.offshore.ported.DTGRIB;
import com.evledor.offshore.ported.Downloader;
import com.evledor.offshore.ported.ServerCredentials;
import com.evledor.util.OkDialogFragment;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
* Settings screen listing the available download options.
*/
public class DownloadOptionsSettings extends RefreshableSetnBase
{
    /**
     * onMessageEvent matches this as a prefix, and it re-runs the selection check only for
     * rebuilds whose sender starts with it.
     */
    private static final String DOCLICK_REQUESTOR = "DwnldOptionsSetn.doClick_DownloadButton";
    /**
     * Stored as the saved requestor on BaseDownloader each time the no-downloads dialog is shown.
     */
    private static final String NO_REQUESTOR = "DwnldOptionsSetn.select_downloads_first";
    /**
     * onResume passes this through getResumeRequestor. It does not start with DOCLICK_REQUESTOR,
     * so a resume rebuild only posts the size update.
     */
    private static final String ONRESUME_REQUESTOR = "DwnldOptionsSetn.onResume";

    /**
     * Assigned in registerLaunchers. The start methods call launch without a null check, so
     * registration has to happen before they run.
     */
    private ActivityResultLauncher<Intent> accountSelectionLauncher;
    private ActivityResultLauncher<Intent> downloadMethodLauncher;

    /// ---------------------- tag | keys ----------------------

    public static final String TAG = "DwnldOptionsSetn";
    private static final String EVENT_TAG = TAG + ".EventBus";

    /**
     * Set only in setupSettings and cleared in finish. The fragment placed in R.id.preferences is
     * a separate instance created in the same step.
     */
    private DownloadOptionsFragment downloadOptionsFragment;

    /** Allows us to detect the changes to keys that we are interested in while the PrefPane is up. */
    private String oceanDataKeyA = PrefKeys.dwnldHiresResln();
    private String oceanDataKeyB = PrefKeys.dwnldHiresModelKey();
    private String oceanDataKeyC = PrefKeys.dwnldHiresGribtypeKey();
    private String oceanDataKeyD = PrefKeys.dwnldOffshoreEnabledKey();
    private String oceanDataKeyE = PrefKeys.dwnldObservationsEnabledKey();
    private String oceanDataKeyF = PrefKeys.dwnldOceandataEnabledKey();

    private String offshoreKeyA = PrefKeys.dwnldRouteEnabledKey();
    private String offshoreKeyB = PrefKeys.dwnldRouteModeKey();

    private String gribKeyA = PrefKeys.dwnldGmdssForecastEnabledKey();
    private String gribKeyB = PrefKeys.dwnldGmdssGraphicalforecastEnabledKey();

    private String routeKeyA = PrefKeys.dwnldSatImgryBwEnabledKey();
    private String routeKeyB = PrefKeys.dwnldSatImgryColorEnabledKey();
    private String routeKeyC = PrefKeys.dwnldGpsTrackingEnabledKey();
    private String routeKeyD = PrefKeys.dwnldYbTrackingEnabledKey();
    private String routeKeyE = PrefKeys.dwnldAisDataEnabledKey();
    private String routeKeyF = PrefKeys.dwnldCommandDownloadKey();
    /**
     * Ordered list of changed download keys with no duplicates. loadDirtyList returns this same
     * instance and not a copy, so keys added later also show up for the base class.
     */
    private ArrayList<String> changedKeys = new ArrayList<String>();

    /**
    * Check that something is selected for download, then either proceed to the download
    * or show a "no selection" dialog.
    */
    private void checkSelectionsAndNotify()
    {
        // Stays false when BaseDownloader has no instance, which leads to the no-downloads dialog.
        boolean canDownloadWeatherData = false;
        int selectedItemNumber = 0;
        String title = null;
        String msg = null;

        BaseDownloader downloader = BaseDownloader.getInstance();
        if (downloader != null) {
            canDownloadWeatherData = downloader.hasDownloads();
        }

        // An enabled ocean data section only matters when none of its three items are on. In that
        // case it overrides whatever the downloader reported. If at least one item is on, the
        // result from hasDownloads stands.
        if (BaseDownloader.isOceanDataEnabled()) {
            selectedItemNumber = countSelectedOceanDataItems();
            if (selectedItemNumber == 0) {
                canDownloadWeatherData = false; // override - no selection.
                Resources rsrcs = this.getResources();
                title = rsrcs.getString(R.string.dwnld_oceandata_noselection_dialog__title);
                msg = rsrcs.getString(R.string.dwnld_oceandata_noselectionnote__label2, getOceanDataLabel());
            }
        }

        // This check runs after the ocean data check. If both sections are enabled and both are
        // empty, the offshore title and message replace the ocean data ones, so the dialog
        // describes only the offshore case.
        if (BaseDownloader.isOffshoreEnabled()) {
            ArrayList<String> modelArr = DTGRIB.getEnabledOffshoreModels();
            selectedItemNumber = (modelArr == null ? 0 : modelArr.size());
            if (selectedItemNumber == 0) {
                canDownloadWeatherData = false; // override - no selection.
                Resources rsrcs = this.getResources();
                title = rsrcs.getString(R.string.dwnld_offshore_noselection_dialog__title);
                msg = rsrcs.getString(R.string.dwnld_offshore_noselectionnote__label2, getOffshoreLabel());
            }
        }

        // Copied into final locals so the anonymous Runnable below can capture them.
        final boolean haveDownloads = canDownloadWeatherData;
        final String notificationTitle = title;
        final String notificationMessage = msg;

        /// Handle the UI update on the main handler's thread.
        Handler mainHandler = getMainHandler();
        // With no main handler, nothing happens: no dialog and no navigation.
        if ( mainHandler != null ) {
            mainHandler.post( new Runnable() {
                @Override
                public void run() {
                    handleSelectionResult( haveDownloads, notificationTitle, notificationMessage );
                } } );
        }
    }

    /**
     * Always reached through the main handler post, so the dialog and activity launches run on the
     * UI thread.
     */
    private void handleSelectionResult( boolean haveDownloads, String notificationTitle, String notificationMessage )
    {
        if ( haveDownloads ) { proceedToDownloadOrSelect();           }
        else                 { showNoDownloadsDialog( notificationTitle, notificationMessage ); }
    }

    /** Resource string with everything but letters and spaces removed. */
    private String getCleanResourceString(int resId)
    {
        Resources rsrcs = this.getResources();
        String      msg = rsrcs.getString( resId );
        // Digits and punctuation are dropped as well, e.g. "Ocean Data:" gives "Ocean Data" and
        // "GRIB 2" gives "GRIB" after trim; letters of any script, with their marks, are kept.
        String   result = msg.replaceAll("[^\\p{L}\\p{M} ]+", "").trim();
        return   result;
    }//getCleanResourceString

    private String getOceanDataLabel()
    {
        // Used as the format argument of the ocean data no-selection message, after letters-only
        // cleanup.
        int labelResId = R.string.dwnld_oceandata_childpane__label;
        return getCleanResourceString(labelResId);
    }//getOceanDataLabel

    private String getOffshoreLabel()
    {
        int labelResId = R.string.dwnld_offshore_childpane__label;
        return getCleanResourceString(labelResId);
    }//getOffshoreLabel

    /**
     * True only for the sixteen keys held in the fields above. A null key is rejected before any
     * equals call.
     */
    private boolean isDownloadKey( String key )
    {
        if ( key == null ) { return false; }
        boolean status = (   ( key.equals( oceanDataKeyA   ) )
                         || ( key.equals( oceanDataKeyB   ) ) || ( key.equals( oceanDataKeyC   ) )
                         || ( key.equals( oceanDataKeyD   ) ) || ( key.equals( oceanDataKeyE   ) ) || ( key.equals( oceanDataKeyF   ) )
                         || ( key.equals( offshoreKeyA    ) ) || ( key.equals( offshoreKeyB    ) )
                         || ( key.equals( gribKeyA        ) ) || ( key.equals( gribKeyB        ) )
                         || ( key.equals( routeKeyA       ) ) || ( key.equals( routeKeyB       ) )
                         || ( key.equals( routeKeyC       ) ) || ( key.equals( routeKeyD       ) ) || ( key.equals( routeKeyE ) )
                         || ( key.equals( routeKeyF       ) )
                         );
        return status;
    }//isDownloadKey

    /**
    * Provide number of items selected in the ocean data options.
    * <p>
    * Each ocean data item is a simple on/off setting, so this is a count of the enabled ones.
    * A setting that cannot be read counts as not selected.
    * </p>
    */
    public static int countSelectedOceanDataItems()
    {
        // The result is between 0 and 3. Each key sits in its own try, so one failed read does not
        // stop the others. For example, if sea surface temperature is on, the HYCOM read throws
        // and Mercator is on, the result is 2.
        int    numSelectedOceanDataItems = 0;

        String keyName=null;
        keyName = PrefKeys.dwnldSeaSurfaceTempKey();
        try {
            boolean downloadSeasurfacetemperature = SettingsManager.getSettingAsBoolean( keyName );
            if ( downloadSeasurfacetemperature ) { numSelectedOceanDataItems += 1; } }
        catch( Exception ex )  { CLogger.unconditionalInfo( TAG, "numSelectedOceanDataItems -- problem reading key: " + keyName ); }

        keyName = PrefKeys.dwnldCurrentsHycomKey();
        try {
            boolean downloadHycom = SettingsManager.getSettingAsBoolean( keyName );
            if ( downloadHycom           ) { numSelectedOceanDataItems += 1; } }
        catch( Exception ex )  { CLogger.unconditionalInfo( TAG, "numSelectedOceanDataItems -- problem reading key: " + keyName ); }

        keyName = PrefKeys.dwnldCurrentsMercatorKey();
        try {
            boolean downloadMercator = SettingsManager.getSettingAsBoolean( keyName );
            if ( downloadMercator        ) { numSelectedOceanDataItems += 1; } }
        catch( Exception ex )  { CLogger.unconditionalInfo( TAG, "numSelectedOceanDataItems -- problem reading key: " + keyName ); }

        return   numSelectedOceanDataItems;
    }//countSelectedOceanDataItems

    /**
    * Tell the user that nothing is selected for download.
    * @param  title notification dialog title
    * @param message notification message to present
    */
    private void showNoDownloadsDialog( String title, String message )
    {
        // Defaults apply when checkSelectionsAndNotify left the title or message null. That
        // happens when no enabled section was empty but the downloader is missing or reports no
        // downloads.
        String ttl = (   title == null ?          "No Downloads"         : title   );
        String msg = ( message == null ? "Please select something to download." : message );

        Downloader.getSingleton();
        // Records NO_REQUESTOR on BaseDownloader before the dialog appears.
        BaseDownloader.setSavedRequestor( NO_REQUESTOR );

        ((OkDialogFragment) OkDialogFragment.makeOKDialog( ttl, msg )).show( getSupportFragmentManager(), "no-downloads-selected" );
    }//showNoDownloadsDialog

    /**
     * Start the account selection activity.
     */
    private void startAccountSelectionActivity()
    {
        // Uses the application context rather than the activity as the intent's context.
        Intent   intent = new Intent( this.getApplicationContext(), AccountSelectionActivity.class );

        accountSelectionLauncher.launch( intent );
        new StringBuilder().append( getLogName() ).append( ".startAccountSelectionActivityForResult -- starting accountselection activity..." );
    }//startAccountSelectionActivity

    /**
     * Start the download method selection activity.
     */
    private void startDownloadMethodActivity()
    {
        Intent   intent = new Intent( this.getApplicationContext(), DownloadMethodActivity.class );

        // Identify the caller.
        intent.putExtra( "com.evledor.offshore.EXTRA_CALLERNAME", DownloadOptionsSettings.class.getSimpleName() );
        downloadMethodLauncher.launch(intent);

    }//startDownloadMethodActivity

    private void proceedToDownloadOrSelect()
    {
        // Both a validated username and a validated password must be non-empty. Otherwise account
        // selection comes first, and a RESULT_OK from it opens the download method screen through
        // its launcher callback.
        boolean hasAccountName = hasAccountName();
        boolean hasSession = hasSessionToken();
        if ( hasAccountName && hasSession ) {
            startDownloadMethodActivity();
        }
        else {
            startAccountSelectionActivity();
        }
    }//proceedToDownloadOrSelect

    private void rememberChangedKey(String key)
    {
        // Null keys and repeats are ignored, so each key appears once, in the order of its first
        // change.
        if ( changedKeys == null ) { return; }
        if ( key         == null ) { return; }

        CLogger.logAtPriority( TAG, Log.VERBOSE, "updateChangedKeys -- remembering changed key: " + key );
        if ( changedKeys.contains( key ) ) { return; }
        changedKeys.add( key );
    }//rememberChangedKey

    private boolean hasAccountName()
    {
        ServerCredentials credentials = ServerCredentials.getInstance();
        String username = credentials.getValidatedUsername();
        // A null username and an empty one both count as no account name.
        boolean isNameSaved = (   ( username != null )
                              &&  ( username.length() != 0 )
                              );
        return isNameSaved;
    }//hasAccountName

    private void writeSettings()
    {
        String requestor = TAG + ".writeSettings";
        // Saves all current settings under a requestor label built from TAG.
        SettingsPrefs.saveCurrentSettingsToStorage( requestor );
    }//writeSettings

    /**
     * Handle a click on the download button.
     */
    public void onDownloadButtonClicked()
    {
        // The selection check itself runs synchronously. Only the dialog or navigation that
        // follows is deferred to the main handler.
        checkSelectionsAndNotify();
    }//onDownloadButtonClicked

    /**
     * @return resume requestor
     */
    public String getResumeRequestor() { return ONRESUME_REQUESTOR; }

    /**
     * Check whether a password is currently available from the credentials.
     * @return true if a non-empty password is available, false otherwise
     */
    public boolean hasSessionToken()
    {
        ServerCredentials credentials = ServerCredentials.getInstance();
        String password = credentials.getValidatedPassword();
        // Same test as hasAccountName but on the validated password: both null and empty give
        // false.
        boolean isPasswordSaved = (   ( password != null )
                                  &&  ( password.length() != 0 )
                                  );
        return isPasswordSaved;
    }//hasSessionToken

    /**
     * Attach the preferences fragment and configure the screen.
     */
    @Override
    protected void setupSettings()
    {
        // The attached flag is reset before a new fragment replaces whatever is in
        // R.id.preferences. Settings are locked before the base setup runs, and the base
        // configuration is then set to dynamic mode, save, and no forced rebuild.
        setFragmentAttached( false );
        downloadOptionsFragment = new DownloadOptionsFragment();
        getSupportFragmentManager().beginTransaction().replace( R.id.preferences, new DownloadOptionsFragment() ).commit();

        lockSettings();
        super.setupSettings();
        setFragmentMode( FragmentMode.DYNAMIC );
        setSaveAction( SaveAction.SAVE );
        setRebuildForced( false );
        // Clears any child pane changes left from before this screen began tracking keys.
        clearChildpaneChanges();

        CLogger.logAtPriority(TAG, Log.ERROR, "setup -- " + "setup()... done" );
    }//setupSettings

    @Override
    protected void registerLaunchers()
    {
        // The base class registers its own launchers first, then the two used by this screen are
        // added.
        super.registerLaunchers();

        accountSelectionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        try {
                            int resolutionStateCode = result.getResultCode();
                            Intent intent = result.getData();
                            // Only RESULT_OK moves on to the download method screen. Any other
                            // result leaves the user here, and the returned data is not used.
                            if ( resolutionStateCode == Activity.RESULT_OK ) {
                                startDownloadMethodActivity();
                            }
                        } catch ( Exception ex ) {
                            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "<AccountSelection>.onActivityResult -- problem: ", ex);
                        }
                    }});

        downloadMethodLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        try {
                            int resolutionStateCode = result.getResultCode();
                            Intent intent = result.getData();
                            if ( resolutionStateCode == Activity.RESULT_OK ) {
                                Bundle xtras = intent.getExtras();
                                if ( xtras == null ) { return; }

                                // A missing finish flag reads as 0, meaning this screen stays
                                // open.
                                int isFinished = xtras.getInt( "com.evledor.offshore.EXTRA_FINISH_ACTIVITY", 0 );

                                // A nonzero flag passes the close signal up the chain: this
                                // activity returns RESULT_OK with the same flag set to 1 to its
                                // own caller, then finishes.
                                if ( isFinished != 0 ) {
                                    Intent returnIntent = buildReturnIntent();
                                    returnIntent.putExtra( "com.evledor.offshore.EXTRA_FINISH_ACTIVITY", 1 );

                                    setResult( Activity.RESULT_OK, returnIntent );
                                    finish();
                                }
                            }
                        } catch ( Exception ex ) {
                            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "<DownloadMethods>.onActivityResult -- problem: ", ex);
                        }
                    }});
    }//registerLaunchers

    @Override
    public void finish() {
        // Turns routing sync off, matching the call in onResume that turns it on.
        downloadOptionsFragment = null;
        setRoutingSyncState(false);
        super.finish();
    }//finish

    /**
     * handle items on the top menu system
     * @return returns true if the passed menu item has been handled
     */
    @Override
    public boolean didHandleMenuSelection(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();

        // Only the download list item is handled here. Any other item returns false.
        if (itemId == R.id.menu_open_download_list ) {
            onDownloadButtonClicked();
            result = true;
        }
        return result;
    }//didHandleMenuSelection

    @Override
    protected String getScreenTitle() {
        return getString( R.string.pref_download_title );
    }
    @Override
    protected String getScreenSubtitle() {
        return null;
    }

    /**
     * @return false
     */
    @Override
    protected boolean canShowSyncProgress() {
        return false;
    }

    /**
     * @return false
     */
    @Override
    protected boolean shouldRebuildSettings() {
        return false;
    }

    @Override
    protected ArrayList<String> loadDirtyList() {
        // Logs the list, then returns the live changedKeys instance.
        ArrayList<String> dirtyList = changedKeys;

        CLogger.logAtPriority(TAG, Log.VERBOSE, "getChildpaneList -- changed keys: " + ((dirtyList == null) ? "-null-" : dirtyList.toString()) );
        return changedKeys;
    }//loadDirtyList

    @Override
    public int getMenuResId() {
        return R.menu.download_settings;
    }

    /**
     * MAIN_ORDERED delivers the event on the main thread, queued in posting order.
     */
    @Subscribe( threadMode = ThreadMode.MAIN_ORDERED )
    public void onMessageEvent( BaseDownloaderDownloadsRebuilt state )
    {
        if ( state == null ) {
            CLogger.logAtPriority( EVENT_TAG, Log.ERROR, TAG + ".onMessageEvent [BaseDownloaderDownloadsRebuilt] -- got null!" );
            return;
        }//null check

        String sender = state.getSender();
        // Events without a sender are ignored entirely, including the size post.
        if ( sender == null ) { return; }

        /// Post the updated download size for other subscribers.
        long downloadSize = BaseDownloader.getTotalDownloadSize();
        BusHelper.post( new DownloadsSizeUpdate( TAG + ".onMessageEvent [BaseDownloaderDownloadsRebuilt]", downloadSize ) );

        /// Only continue for rebuilds requested by the download button.
        boolean isDownloadButtonTransition = ( sender.startsWith( DOCLICK_REQUESTOR ) );
        // Senders that do not start with DOCLICK_REQUESTOR stop here, so only rebuilds requested
        // by the download button re-run the selection check.
        if ( ! isDownloadButtonTransition ) { return; }

        checkSelectionsAndNotify();
    }//onMessageEvent( BaseDownloaderDownloadsRebuilt )

    //region LIFECYCLE
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Save the settings when paused.
     */
    @Override
    protected void onPause() {
        // Settings are written before the base class handles the pause.
        writeSettings();
        super.onPause();
    }//onPause

    /**
     * Allow and request a downloads rebuild, then save the settings.
     */
    @Override
    protected void onResume() {
        super.onResume();
        BaseDownloader pdwDownloader = BaseDownloader.getInstance();

        // Rebuilding is allowed before it is requested. The rebuild's completion comes back later
        // through onMessageEvent with ONRESUME_REQUESTOR as sender.
        BaseDownloader.setRebuildAllowed( true );
        pdwDownloader.rebuildNow( getResumeRequestor() );
        writeSettings();

        // Turns routing sync on each time the screen resumes. finish turns it off.
        setRoutingSyncState(true);
    }//onResume

    /**
     * From interface SharedPreferences
     * <p>see comments on {@link SettingsBase#onSharedPreferenceChanged}</p>
     *
     * @param sharedPreferences the preferences that changed
     * @param key corresponding preference that produced dispatch to the listener
     */
    @Override
    public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key )
    {
        // Keys outside the download set are neither recorded nor forwarded to the base class.
        if ( isDownloadKey( key ) ) {
            rememberChangedKey( key );
            super.onSharedPreferenceChanged( sharedPreferences, key );
        }
    }//onSharedPreferenceChanged

    @Override
    protected void onStart() {
        super.onStart();
    }//onStart

    @Override
    protected void onStop() {
        super.onStop();
    }//onStop
    //endregion LIFECYCLE
}//class_DownloadOptionsSettings
