package com.evledor.offshore.dwnld;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;

import com.evledor.mobile.android.menu.ContractMenuFragment;
import com.evledor.mobile.android.pref.mgr.sm.SettingsPrefs;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DataException;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.R;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.eventbus.EBBase;
import com.evledor.offshore.eventbus.GUIUpdate;
import com.evledor.offshore.eventbus.UpdateDownloadAllButton;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.offshore.ported.Downloader;
import com.evledor.offshore.task.SendViaSMTPTask;
import com.evledor.task.TaskCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * This class is the Fragment subclass that contains the email UI.
 */
@Keep
public class DownloadEmailFragment  extends ContractMenuFragment<DownloadEmailFragment.EmailContract> implements DownloadListListener, View.OnClickListener
{
    private static final String TAG = "DownloadEmailFragment";

    /**
     * the DownloadListActivity that contains this fragment.
     **/
    private DownloadListActivity mListActivity;
    /** the rows of data that will be shown in the screen's list. **/
    private static ArrayList<DownloadRow> mListItems;
    /** the adapter to be used with the list of rows. **/
    private DownloadEmailAdapter mListAdapter;

    /** is this fragment visible. **/
    private boolean mVisible;

    /** the instance of the listview for the fragment. **/
    private ListView mListView;

    public static final String EMAIL_XFER_SUCCESS = "A forecast request email has been transferred to your email client.  Please send this request.";
    public static final String SMTP_XFER_FAILED = "Failed to transfer the forecast request to your satellite email client.  Please check your email client is configured and is working.";
    public static final String SMTPERROR_NOCREDENTIALS = "Please ensure your 'username' and 'password' are entered in your satellite email client, then select the 'Forecaster' menu item there, so they are shared with the Offshore app.";
    public static final String SMTPERROR_NO_USERNAME = "The 'Username' from your email client is empty. Please update it there, then reopen the Offshore App via the 'Offshore' icon or 'Forecaster' menu item within your email client.";

    private static final String MAILTO          = "mailto:";
    private static final String EMAIL_TO        = "requests@forecaster.example";
    private static final String DUMMY_SUBJECT = "Subject - Subject goes here";
    private static final String EMAIL_SUBJECT = "Offshore Request";
    public static final String IRIDIUM_PKG = "com.iridium.mailandweb";
    public static final String GMAIL_PKG   = "com.google.android.gm";
    public static final String XGATE_PKG   = "com.globalmarinenet.xgate";
    public static final String GLOBALSTAR_PKG = "com.globalstar.satfi";

    private static final String MIME_ANY        = "*/*";
    private static final String MIME_TEXT_PLAIN = "text/plain";
    private static final String MIME_TEXT_HTML  = "text/html";

    private static final String BODY_HEADER = "{BEGIN PWR}\n";
    private static final String BODY_FOOTER = "{END PWR}\n";
    private static final String DUMMY_BODY = "Body -- Email message goes here";

    private static final String EVENT_TAG = "DwnldEmailFrag.EvtBus";
    private static final String SENDEMAIL_TAG = "sendEmail";
    private static final String STATE_CHECKED = "com.evledor.offshore.dwnld.STATE_CHECKED";

    /** is EventBus usable (window exists, etc...). **/
    private boolean mEventBusUsable;
    /** number of checked items last time the button was rebuilt. **/
    private int mLastCheckedCount;

    /** default no-args constructor. **/
    public DownloadEmailFragment()
    {
        super();
    }

    private boolean anyDownloadsChecked()
    {
        // This reads the cached count. It is current only after onListItemClick,
        // updateDownloadButton or a successful setupAdapter.
        return mLastCheckedCount != 0;
    }

    private boolean eventBusUsable()
    {
        return mEventBusUsable;
    }

    /** launch the given installed app, or show a Toast if it isn't installed. */
    public static void openExternalApp(Activity activity, String pkgName)
    {
        // The toast always says an email app is missing, whatever pkgName was asked for.
        if ( isAppInstalled(activity, pkgName) ) {
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(pkgName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(intent);
        }
        else {
            AppUtils.showToastFromFrontmost("Email App not installed");
        }
    }

    private int numDownloadsChecked()
    {
        int count = 0;

        // A list that was never built counts as zero checked rows.
        int numListItems = (mListItems == null) ? 0 : mListItems.size();

        DownloadRow download;

        for ( int i = 0 ; i < numListItems ; i++ ) {
            download = mListItems.get(i);

            if ( download.isChecked() ) {
                count++;
            }
        }

        return count;
    }

    private void postEvent(EBBase event)
    {
        // is there an event?
        if ( event == null ) {
            // Null and undeliverable events are both dropped, with only a log entry, never thrown.
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, "Event was null! Skipping...");
            return;
        }

        // is event bus usable?
        if ( !eventBusUsable() ) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, "postEvent -- attempting to send event, but EventBus not usable!"
                    + "\n\t^^ Event: " + event
            );
            return;
        }
        else {
            // post the event
            BusHelper.post(event);
        }
    }

    private void refreshAdapter()
    {
        if ( mListView == null ) {
            return;
        }

        // Before resume, this logs an error and leaves the list untouched.
        // notifyVisibilityChanging checks isResumed for that reason.
        if ( !isResumed() ) {
            CLogger.logAtPriority(TAG, Log.ERROR, "DownloadEmailFragment.refreshAdapter -- called when not resumed. Exiting.");
            return;
        }

        if ( mListAdapter == null ) {
            rebuildAdapter("DownloadEmailFragment.refreshAdapter -- ", mListActivity);
        }

        if ( mListAdapter == null ) {
            CLogger.logAtPriority(TAG, Log.ERROR, "DownloadEmailFragment.refreshAdapter -- mListAdapter is still null. Exiting.");
            return;
        }

        // get the tab name
        String tabName = null;

        try {
            // The tab name is used only in the log line below. A failure leaves it null and the
            // line simply omits it.
            tabName = BaseDownloader.readDownloaderTab();
        } catch (Exception ex) {
            // swallow ex -- tabName already null
        }

        CLogger.logAtPriority(TAG, Log.DEBUG,
                "DownloadEmailFragment.refreshAdapter -- refreshing adapter ; "
                        + (!TextUtils.isEmpty(tabName) ? String.format(Locale.US, "tab name: '%s'", tabName) : "")
        );

        // save damn changes
        mListView.setAdapter(mListAdapter);
        mListAdapter.notifyDataSetChanged();
        mListView.invalidateViews();
    }

    /**
     * refresh the Activity's Action Bar menu, because the
     * state of the menu items for this fragment has changed.
     */
    private void refreshMenuForFragment()
    {
        if ( mListActivity == null ) {
            CLogger.logAtPriority(TAG, Log.ERROR, "DownloadEmailFragment.refreshMenuForFragment -- mListActivity is null!");
            return;
        }
        mListActivity.invalidateOptionsMenu();
    }

    /**
     * send a GUI Event via EventBus to the main thread.
     *
     * <em>Note:</em> all {@link GUIUpdate} Events are dispatched
     * to the MainThread/Looper.
     *
     * @param event the GUI Event to send.
     */
    private void sendGUIEventToMainThread(GUIUpdate event)
    {
        // A null handler or event is treated as an error and thrown, not skipped.
        // updateDownloadButton does not catch it, so the exception reaches its caller.
        Handler handler = getHandler();

        if ( handler == null ) {
            // handler is null!
            String msg = "sendGUIEventToMainThread"
                    + " -- handler is null, GUI Event dispatch FAILED!";
            CLogger.logAtPriority(TAG, Log.ERROR, msg);
            throw new DataException(msg);
        }
        else if ( event == null ) {
            // no event!
            String msg = "sendGUIEventToMainThread"
                    + " -- event is null, GUI Event dispatch FAILED!";
            CLogger.logAtPriority(TAG, Log.ERROR, msg);
            throw new DataException(msg);
        }
        else {
            // handler ok
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // The event bus is checked again inside postEvent when this runs. Usability
                    // may change between posting and running, and the event is then dropped with a
                    // log entry.
                    if ( event != null ) {
                        postEvent(event);

                        new StringBuilder( "sendGUIEventToMainThread -- just posted an event: " )
                                .append(event);
                    }
                }
            });
        }
    }

    /**
     * This does nothing while an adapter exists. rebuildAdapter clears mListAdapter first to force
     * a rebuild. mListItems is static, so the rows built here are shared by every instance of this
     * fragment.
     */
    private void setupAdapter()
    {
        /** was the adapter created successfully? **/
        boolean isSuccess = (mListAdapter != null);
        // adapter is available, so bail -- no need to rebuild it...
        if ( isSuccess ) {
            return;
        }

        try {
            mListActivity = (DownloadListActivity) getActivity();

            if ( mListActivity != null ) {
                Downloader downloader = Downloader.getSingleton();

                if ( downloader != null ) {
                    ArrayList<DownloadRow> downloadRows = Downloader.makeRowList(false);

                    int numDownloadsChecked = 0;

                    if ( downloadRows != null ) {
                        // populate the list of download rows
                        mListItems = new ArrayList<>(downloadRows);

                        for ( DownloadRow downloadRow : mListItems ) {
                            downloadRow.setTransport(DownloadRow.DownloadTransport.EMAIL);

                            // check download -- refresh from model
                            boolean oldChecked = downloadRow.isChecked();
                            // Each row's checked state is written back to itself to refresh it. A
                            // row counts as checked only if it reads checked both before and after
                            // that write.
                            downloadRow.setChecked(oldChecked);
                            boolean newChecked = downloadRow.isChecked();

                            if ( oldChecked && newChecked ) {
                                numDownloadsChecked++;
                            }

                            downloadRow.getUrl();
                        }

                        // tie the list of download rows to the list's adapter
                        mListAdapter = new DownloadEmailAdapter(mListActivity, mListItems);

                        // Without a list view the adapter is still built, but it is not attached.
                        // In that case mLastCheckedCount keeps its old value and a failure warning
                        // is logged.
                        if ( mListView != null ) {
                            // use multi-select checkboxes for list items
                            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                            // hide dividers -- use a custom view as the divider
                            mListView.setDivider(null);
                            mListView.setDividerHeight(0);
                            // tie adapter to the list
                            mListView.setAdapter(mListAdapter);

                            mLastCheckedCount = numDownloadsChecked;

                            isSuccess = true;
                        }
                    }
                }
                else {
                    // downloader is null
                    CLogger.error(TAG, "setupAdapter -- " + "Downloader.getSingleton() returned null!");
                }

                // These run even when the downloader is null or no rows came back, so the menu and
                // button still reflect the current (possibly stale) count.
                refreshMenuForFragment();
                updateDownloadButton();
            }
            else {
                CLogger.logAtPriority(TAG, Log.ERROR,
                        "setupAdapter -- "
                                + "mListActivity is null!? Yikes"
                );
            }
        }
        catch (Exception ex) {
            CLogger.errorWithThrowable(TAG,
                    "setupAdapter -- "
                            + "problem setting up list!",
                    ex);
        } finally {
            if ( !isSuccess ) {
                CLogger.warn(TAG, "setupAdapter -- " + "failed to setup list!");
            }
        }
    }


    /**
     * This returns false when the menu has no send-email item, otherwise the visibility just
     * applied.
     */
    private boolean showHideEmailMenuItem(Menu menu, boolean show)
    {
        MenuItem menuItem = menu.findItem(R.id.menu_send_email);
        boolean retval;

        if ( menuItem != null )
        {
            retval = show;

            String text = (show) ? "V" : "Inv";
            new StringBuilder("Email menu is now: ").append(text).append("isible");

            menuItem.setVisible(show);
        }
        else
        {
            // menu item not found
            retval = false;
        }

        return retval;
    }

    private void show_custom_chooser(List<ResolveInfo> riList)
    {
        // mListActivity must be non-null here and in ChooserAdapter. sendEmail only gets this far
        // when it is.
        final Dialog dialog = new Dialog(mListActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();

        wmlp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(wmlp);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Both a touch outside and the back key dismiss the chooser without choosing an app.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.chooser_dialog);
        dialog.setCancelable(true);

        ListView listView = (ListView) dialog.findViewById(R.id.listView1);
        PackageManager pm = mListActivity.getPackageManager();
        final ArrayAdapter<ResolveInfo> adapter = new ChooserAdapter(pm, riList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ActivityInfo ai = (adapter.getItem(position)).activityInfo;

                String pkgName = ai.packageName.toLowerCase(Locale.US);
                String className = ai.name;

                ComponentName name = new ComponentName(pkgName, className);
                // The package name was lowercased just above, and the package constants are all
                // lowercase, so the comparison holds. Every app other than Gmail takes the SMTP
                // branch below.
                boolean simplePackage = isRegularEmailApp(pkgName);

                try {
                    // regular email apps get a plain email intent
                    if (simplePackage) {
                        String[] to = getTO();
                        String subject = getSubject();
                        String body = getBody();

                        if (body == null) {
                            AppUtils.showToastFromFrontmost("Unable to generate Email body.");
                            return;
                        }

                        Intent intent = makePlainEmailIntent(to, null, subject, body);
                        if ( intent == null )
                        {
                            // bummer...
                            AppUtils.showToastFromFrontmost( "Unable to Send Email." );
                        }
                        else
                        {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                            // Pinning the chosen component sends the intent straight to the picked
                            // app, so the system chooser is not shown again.
                            intent.setComponent(name);

                            // show email help
                            showEmailHelp();

                            // The launch is posted to the list view, so it runs after this
                            // handler's finally block has already cancelled the dialog.
                            startExternalEmailApp(intent);
                        }
                    } else {
                        // satellite email apps -- send the request via SMTP
                        if (!xgateCredentialsValid ()) return;
                        FragmentActivity activity = getActivity();
                        // SendViaSMTPTask reports back through the host activity as its
                        // TaskCallback. A null or non-callback host aborts without queuing
                        // anything.
                        if (!(activity instanceof TaskCallback)) {
                            if (activity == null) {
                                CLogger.logAtPriority(TAG, Log.ERROR, "onItemClick -- owner activity is NULL. Exiting!");
                                return;
                            }
                            CLogger.logAtPriority(TAG, Log.ERROR, "onItemClick -- owner activity is wrong type. Exiting!");
                            return;
                        }
                        OffshoreApp.addTask (new SendViaSMTPTask (pkgName), (TaskCallback) activity);
                    }
                    // Settings are saved only when no early return was taken. A missing body,
                    // failed credentials or an activity of the wrong type skip the save.
                    SettingsPrefs.saveCurrentSettingsToStorage("DownloadEmailFragment" + "onItemClick -- ");
                }
                finally {
                    // The dialog closes on every path, including the early returns above and any
                    // exception.
                    dialog.cancel();
                }

            }
        });
        dialog.show();
    }


    class ChooserAdapter extends ArrayAdapter<ResolveInfo>
    {

        private PackageManager pm;

        ChooserAdapter(PackageManager pm, List<ResolveInfo> list)
        {
            super(mListActivity, R.layout.chooser_row, list);

            this.pm = pm;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Row views are reused, and every row is rebound, so a recycled row never shows a
            // stale label or icon.
            if (convertView == null) {
                convertView = createRowView(parent);
            }

            bindView(position, convertView);

            return convertView;
        }

        private View createRowView(ViewGroup parent)
        {
            LayoutInflater inflater = LayoutInflater.from(mListActivity);
            View row = inflater.inflate(R.layout.chooser_row, parent, false);

            return row;
        }

        private void bindView(int position, View row)
        {
            TextView label = (TextView) row.findViewById(R.id.cr_label);
            ResolveInfo ri = getItem(position);

            label.setText(ri.loadLabel(pm));

            ImageView icon = (ImageView) row.findViewById(R.id.cr_icon);

            icon.setImageDrawable(getItem(position).loadIcon(pm));
        }
    }


    /**
     * launch the email app with the given intent, posted to the list view
     * so it runs after the UI has finished processing.
     * @param inEmail -- the email intent to start
     */
    private void startExternalEmailApp( final Intent inEmail )
    {
        /**
         * a {@link Runnable} instance that starts the email app from the main thread.
         *
         * @see #startExternalEmailApp
         */
        Runnable mMainThreadRunner = new Runnable() {
            private final String RUN_TAG = "R-startExternalEmailApp";

            @Override
            public void run()
            {
                try
                {
                    // jump out of app for email generatation
                    mListActivity.startActivity( inEmail );
                }

                catch( Exception exc )
                {
                    CLogger.errorWithThrowable( RUN_TAG, "problem starting email app", exc );
                }
            }
        };

        // The 20 ms delay puts startActivity on the main thread after the current UI work. With no
        // list view the email app is never launched, and only a log line records it.
        if( mListView == null )
        {
            // no view to post to
            CLogger.error( TAG, "startExternalEmailApp -- mListView is null. Unable to launch email app..." );
        }
        else
        {
            // post the runner -- it runs after UI has finished processing
            mListView.postDelayed( mMainThreadRunner, 20 );
        }
    }

    /**
     * the method to call if the user selects any of the subclass's menu items.
     *
     * @param item the {@link MenuItem} that was selected by the user.
     * @return one of the following return values depending on what your method did:
     *
     * <ul>
     *      <li><b>false:</b> no action was taken -- the menu item has nothing to do with your implementation of this menu selection.</li>
     *      <li><b>true:</b> -- your method handled the menu selection as appropriate.</li>
     * </ul>
     *
     */
    @Override
    public boolean didHandleMenuSelection(MenuItem item)
    {
        boolean handled = false;
        final int itemId = item.getItemId();

        if ( android.R.id.home == itemId )
        {
            // navigate home
            finishFragment();
            handled = true;
        }

        else if ( R.id.menu_send_email == itemId )
        {
            // user wants to send email
            sendEmail();
            handled = true;
        }

        return handled;
    }

    /**
     * finish this Fragment/close the screen in which it's embedded.
     */
    @Override
    public void finishFragment()
    {
        CLogger.infoWithTag(TAG, getClassname() + " -- finishFragment...");

        // default behaviour
        super.finishFragment();

        // finish activity in which this Fragment is contained.
        Activity activity = getActivity();
        // The host is finished with RESULT_CANCELED, even if a request was handed to an email app
        // earlier.
        if (activity != null) {
            // cancelled.
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        }
    }

    /**
     * the fragment's menu resource id.
     *
     * @return the resource id for the Action Bar menu (menu/xxx.xml).
     */
    @Override
    public int getMenuResId()
    {
        return R.menu.downloadlist_email;
    }

    /**
     * notification that this Fragment is about to be shown/hidden.
     *
     * @param visible -- the visibility status of the parent container (which contains this Fragment). <code>true</code>, the container is shown; <code>false</code>, the container is hidden.
     */
    @Override
    public void notifyVisibilityChanging(boolean visible)
    {
        mVisible = visible;

        if( mVisible )
        {
            // The adapter is refreshed only when resumed. The button update below runs regardless
            // and makes its own visibility check.
            if( isResumed() )
            {
                refreshAdapter();
            }

            // update the Download Button's state.
            updateDownloadButton();
        }
    }

    @Override
    public void onClick(View v)
    {
        // is there a contract to send the click to?
        EmailContract contract = getContract();

        // Clicks are dropped when no contract is attached.
        if ( contract == null ) {
            return;
        }

        // send click to client
        contract.onClick(v);
    }

    /**
     * inflate the screen's layout XML file, and return it to the client.
     *
     * @param inflater           the LayoutInflater that can inflate this Fragment's layout XML file.
     * @param container          the container (ViewGroup) that can contain this Fragment's view content.
     * @param savedInstanceState the saved state (Bundle) or null if this Fragment is a new instance.
     * @return the inflated view content, or null if there was a problem.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View retval = inflater.inflate( getFragmentLayout(), container, false );

        if ( retval == null ) {
            CLogger.warn(TAG, "Failed to inflate the menu fragment! Exiting...");
        }
        else {
            // The layout must contain a ListView with android.R.id.list. Otherwise mListView stays
            // null, setupAdapter never reports success and nothing is launched.
            mListView                 = (ListView)retval.findViewById( android.R.id.list );
        }

        return retval;
    }

    /**
     * Callback method to be invoked when an item in this ListView has been clicked.
     *
     * @param listview the ListView where the click happened.
     * @param view     the view that was clicked within the ListView.
     * @param position the position of the view in the list.
     * @param id       the row id of the item that was clicked.
     */
    @Override
    public void onListItemClick(ListView listview, View view, int position, long id)
    {
        // This assumes mListItems was populated by setupAdapter, and that position indexes it.
        boolean isChecked = mListItems.get(position).toggleChecked();
        listview.setItemChecked(position, isChecked);

        // fix scrollbar
        refreshAdapter();

        // checkbox was just checked/unchecked -- update Menu/Action Bar.
        mLastCheckedCount = numDownloadsChecked();
        refreshMenuForFragment();
        // update download button state
        updateDownloadButton();
    }

    /**
     * Called when the Fragment is visible to the user.  This is generally
     * tied to {@link Activity#onResume() Activity.onResume} of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // update the Activity button state.
        if ( mVisible ) {
            updateDownloadButton();
        }
    }

    /**
     * Called when the Fragment is started.  This is generally
     * tied to {@link Activity#onStart() Activity.onStart} of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onStart()
    {
        // From here on, mListActivity is the host cast to DownloadListActivity. A host of any
        // other type throws ClassCastException. SENDEMAIL_TAG names this fragment to the host.
        super.onStart();

        // tell the Activity that we're starting
        mListActivity = (DownloadListActivity) getActivity();

        if (mListActivity != null) {
            mListActivity.onFragmentStarted(SENDEMAIL_TAG);
        }
    }

    /**
     * rebuild the adapter.
     *
     */
    @Override
    public void rebuildAdapter(String caller, DownloadListActivity activity)
    {
        try
        {
            mListActivity = activity;
            mListAdapter  = null;
            // Nulling the adapter first is what makes setupAdapter rebuild instead of returning
            // early.
            setupAdapter() ;
        }
        catch ( Exception ex )
        {
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "DownloadEmailFragment.rebuildAdapter -- problem: ", ex );
        }
    }

    public void selectEmailClientGenerateEmail()
    {
        CLogger.infoWithTag( SENDEMAIL_TAG, "selectEmailClientGenerateEmail -- " + "starting..." );

        List<ResolveInfo>      intents = null;
        PackageManager         pm      = mListActivity.getPackageManager();
        Uri                    uri     = Uri.parse( MAILTO );
        Intent                 intent;
        Intent                 qIntent;
        final List<String>     mailApps = new ArrayList<String>();
        // The recipient and body here are placeholders. They exist only so makePlainEmailIntent
        // returns a non-null intent to query with. The real recipient, subject and body are built
        // when an app is picked in show_custom_chooser.
        String[] to = getTO( true );
        String subject = getSubject();
        String body = getBody( true );

        mailApps.add(GMAIL_PKG);

        // first, attempt to find potentially suitable email clients
        do
        {
            if ( intents == null )
            {
                intents = new ArrayList<ResolveInfo>();
            }

            intent = makePlainEmailIntent( to, null, subject, body );

            if ( intent != null )
            {
                try
                {
                    // look for all activities that handle the plain email intent
                    List<ResolveInfo> candidates = pm.queryIntentActivities( intent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER );

                    for ( ResolveInfo resolveInfo : candidates )
                    {
                        String packageName = resolveInfo.activityInfo.packageName.toLowerCase( Locale.US );

                        qIntent = new Intent( Intent.ACTION_SEND );
                        qIntent.setData( uri );
                        qIntent.setType( MIME_TEXT_PLAIN );

                        // Only packages listed in mailApps survive, and mailApps holds only
                        // GMAIL_PKG. Any other mail client that answers the plain email intent is
                        // dropped here.
                        if ( mailApps.contains(packageName) )
                        {
                            intents.add( resolveInfo );
                        }
                    }
                }

                catch ( Exception exc )
                {
                    CLogger.errorWithThrowable(SENDEMAIL_TAG, "selectEmailClientGenerateEmail -- " + "problem #1: ", exc);
                }
            }
        }

        while( false );

        // now, look for the targeted list we know about and, hopefully, work with
        try
        {
            // Satellite apps are found by launch intent, not by the email intent. They are
            // appended to the same list, after any Gmail entries.
            intents = getInstalledTargetedEmailApps( intents, pm );
        }

        catch ( Exception exc )
        {
            CLogger.errorWithThrowable("sendEmail", "problem in sendEmail #2", exc);
        }

        // found anything?
        int numIntents = ( intents == null ) ? 0 : intents.size();

        if ( numIntents != 0 )
        {
            // The chooser lists apps alphabetically by their user-visible label, whatever order
            // they were found in.
            Collections.sort( intents, new ResolveInfo.DisplayNameComparator( pm ) );

            try
            {
                // show email app chooser
                show_custom_chooser( intents );
                CLogger.infoWithTag( SENDEMAIL_TAG, "selectEmailClientGenerateEmail -- " + "Finished" );
            }
            catch ( Exception e )
            {
                AppUtils.showToastFromFrontmost( "There are no suitable email clients installed." );
                CLogger.errorWithThrowable( SENDEMAIL_TAG, "selectEmailClientGenerateEmail -- problem #3; numIntents: " + numIntents, e );
            }
        }

        else
        {
            // no suitable email clients
            AppUtils.showToastFromFrontmost("There are no suitable email clients installed.");
            CLogger.logAtPriority(SENDEMAIL_TAG, Log.ERROR, "selectEmailClientGenerateEmail -- " + "problem #2b " + "There are no suitable email clients installed.");
        }
    }


    /**
     * update the appearance / state of the "download all" button.
     *
     * <em>Note:</em> only updates the button if this fragment is visible to the user and the activity
     * supports using the Download Button.
     *
     */
    public void updateDownloadButton()
    {
        Activity activity = getActivity();

        // check if activity exists and can show the button
        if ( !(activity instanceof DownloadListActivity) ) {
            return;
        }

        DownloadListActivity activityWithButton = (DownloadListActivity)activity;

        // check visibility and if activity supports button
        if ( mVisible && activityWithButton.supportsDownloadButton() ) {

            DownloadAllButtonState state = DownloadAllButtonState.SEND_EMAIL;
            UpdateDownloadAllButton buttonUpdate = new UpdateDownloadAllButton("DownloadEmailFragment.updateDownloadButton", state );
            // set the number checked, and sets enabled state
            mLastCheckedCount = numDownloadsChecked();
            // The button is enabled only while at least one row is checked. The count is also
            // cached for anyDownloadsChecked.
            buttonUpdate.setEnabled( mLastCheckedCount != 0 );

            // Checked here as well as in postEvent, so nothing is posted to the handler while the
            // event bus cannot deliver.
            if (!eventBusUsable()) {
                CLogger.logAtPriority(EVENT_TAG, Log.ERROR, ".updateDownloadButton" + "attempting to send event, but EventBus not usable!"
                        + "\n\t^^ Event: " + buttonUpdate
                );
                return;
            }

            // off to the GUI!
            sendGUIEventToMainThread( buttonUpdate );
        }
    }

    /** nothing to update for the email list. */
    public void updateDownloadListItems(boolean reload)
    {
    }

    /**
     * set whether or not EventBus can be used.
     *
     * @param isUsable TRUE if EventBus can receive/send events, FALSE otherwise.
     */
    @Override
    public void setEventBusUsable(boolean isUsable)
    {
        mEventBusUsable = isUsable;
    }

    /**
     * layout resource ID for the fragment.
     *
     * @return the layout resource ID to use when inflating this fragment.
     */
    private int getFragmentLayout()
    {
        return R.layout.download_fragment;
    }

    /**
     * This is an exact, case-sensitive match; null gives false. The same holds for isXGatePackage
     * and isSatFiPackage.
     */
    public static boolean isIridiumPackage(String pkgName)
    {
        boolean retval = IRIDIUM_PKG.equals( pkgName );

        return retval;
    }

    public static boolean isXGatePackage(String pkgName)
    {
        boolean retval = XGATE_PKG.equals(pkgName);

        return retval;
    }

    public static boolean isSatFiPackage(String pkgName)
    {
        boolean retval = GLOBALSTAR_PKG.equals( pkgName );

        return retval;
    }

    /** is the package a regular (non-satellite) email app? */
    private static boolean isRegularEmailApp(String pkgName)
    {
        // Null or empty names are not regular email apps, so they go down the satellite path.
        if ( pkgName == null || pkgName.length() == 0 ) {
            return false;
        }

        return pkgName.equals( GMAIL_PKG );
    }

    public static boolean isAppInstalled(Activity activity, String uri) {
        PackageManager pm = activity.getPackageManager();
        boolean installed = false;
        try {
            // A package that cannot be found is logged at error level and reported as not
            // installed.
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "isAppInstalled -- problem: ", e);
            installed = false;
        }
        return installed;
    }

    /**
     * Only the first word of the name is used, lowercased, and tested as a substring of each
     * package name in a fixed order. The first hit wins. For example, "XGate Mail" gives "xgate",
     * which is found in XGATE_PKG. "Global Sat" gives "global", which XGATE_PKG also contains, so
     * it maps to XGate before Globalstar is checked. An empty name gives an empty first word,
     * which every string contains, so it maps to IRIDIUM_PKG. A null name throws. Names matching
     * nothing return null.
     */
    public static String getEmailPackageForAppNamed(String appName)
    {
        // break up the jumbled app name into its basics
        // the first word is the important one...
        String words[] = appName.split(" ");
        String first = words[0].toLowerCase(Locale.US);

        String retval = null;

        // is it one of the Satellite email apps?
        if (IRIDIUM_PKG.contains(first))
        {
            // Iridium
            retval = IRIDIUM_PKG;
        }
        else if (XGATE_PKG.contains(first))
        {
            // XGate
            retval = XGATE_PKG;
        }
        else if (GLOBALSTAR_PKG.contains(first))
        {
            // Globalstar
            retval = GLOBALSTAR_PKG;
        }
        else if (first.contains("gmail"))
        {
            // at least it's gmail
            retval = GMAIL_PKG;
        }

        return retval;
    }

    /**
     * Return the intent which satisfies the given targets.  <i>to</i> must
     * be non-empty, and at least one of <i>subject</i> and <i>body</i> must
     * be non-empty; otherwise null is returned.
     *
     * @param to      the target to direct the message
     * @param cc      the carbon-copy targets (optional)
     * @param subject the subject of the email
     * @param body    the text body of the email
     * @return the intent the can be dispatched to create and send an email
     */
    private static Intent makePlainEmailIntent( final String[] to,
                                                final String[] cc,
                                                final String subject,
                                                final String body )
    {
        boolean hasTO       = ( to      != null ) && ( to.length > 0 );
        boolean hasCC       = ( cc      != null ) && ( cc.length > 0 );
        boolean hasSubject  = ( subject != null ) && ( subject.length() > 0 );
        boolean hasBody     = ( body    != null ) && ( body.length() > 0 );

        // we must have at least one target and one of {subject, text}
        if( !hasTO || !( hasSubject || hasBody ) )
        {
            // bad intent targets
            return null;
        }

        // send a plain text message
        final Uri uri = Uri.parse( MAILTO );

        Intent intent = new Intent( Intent.ACTION_SEND );

        intent.setData(uri);
        intent.setType( MIME_TEXT_PLAIN );
        intent.putExtra( Intent.EXTRA_EMAIL,   to );

        if( hasCC )
        {
            intent.putExtra(Intent.EXTRA_CC, cc);
        }

        if( hasSubject )
        {
            intent.putExtra( Intent.EXTRA_SUBJECT, subject );
        }

        if( hasBody )
        {
            intent.putExtra( Intent.EXTRA_TEXT, body );
        }

        return intent;
    }

    public static String getBody()
    {
        return getBody( false );
    }

    private static String getBody(boolean useDummy)
    {
        String body = DUMMY_BODY;

        do
        {
            if ( useDummy )
            {
                break;
            }

            try
            {
                Downloader dl = Downloader.getSingleton();
                body = dl.getEmailRequest();

                if ( body != null )
                {
                    // For example, a request "ABC" becomes "{BEGIN PWR}\nABC{END PWR}\n". The
                    // footer follows the request directly, so it shares the request's last line
                    // unless that line ends with a newline.
                    body = BODY_HEADER + body + BODY_FOOTER;
                }
                else
                {
                    // A missing request still yields a non-null body, so this text is sent rather
                    // than the send being aborted.
                    body = "Sorry, a problem occurred. Please discard this email.";
                }
            }

            catch ( Exception exc )
            {
                CLogger.errorWithThrowable( SENDEMAIL_TAG, "problem in getBody", exc);
                // Null tells callers the body could not be built. The chooser click handler checks
                // for it and shows a toast.
                body = null;
            }
        }
        while( false );

        return body;
    }

    /**
     * Appends to the caller's list and returns that same list. The caller must pass a non-null
     * list, or the first matching app throws inside the try and is logged instead of added. Each
     * target that has no launch intent is skipped without a log entry.
     */
    public static List<ResolveInfo> getInstalledTargetedEmailApps(List<ResolveInfo> intents, PackageManager pm)
    {
        List<String> targetedPkgs = new ArrayList<String>();
        Intent launchIntent = null;

        // add Iridium
        targetedPkgs.add( IRIDIUM_PKG );

        try
        {
            launchIntent = pm.getLaunchIntentForPackage( IRIDIUM_PKG );

            if ( launchIntent != null )
            {
                launchIntent.addCategory( Intent.CATEGORY_LAUNCHER );
            }
        }

        catch ( Exception exc )
        {
            // not available -- skip it
        }

        if ( launchIntent != null )
        {
            try
            {
                // get the activities that can handle the app's launch intent
                List<ResolveInfo> ris = pm.queryIntentActivities( launchIntent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER );

                for ( ResolveInfo ri : ris )
                {
                    ActivityInfo ai = ri.activityInfo;
                    String packageName = ai.packageName.toLowerCase( Locale.US );

                    // targetedPkgs grows as the method goes on. By the last query it holds
                    // Iridium, XGate and Globalstar, so later filters also accept packages
                    // targeted earlier.
                    if (targetedPkgs.contains(packageName))
                    {
                        intents.add( ri );
                    }
                }
            }

            catch ( Exception exc )
            {
                CLogger.errorWithThrowable( SENDEMAIL_TAG, "problem adding Iridium intent", exc );
            }
        }

        // ======================================================================================

        // next app
        targetedPkgs.add( XGATE_PKG );
        launchIntent = null;

        try
        {
            launchIntent = pm.getLaunchIntentForPackage( XGATE_PKG );

            if ( launchIntent != null )
            {
                launchIntent.addCategory( Intent.CATEGORY_LAUNCHER );
            }
        }

        catch ( Exception exc )
        {
            // not available -- skip it
        }

        if ( launchIntent != null )
        {
            try
            {
                // get the activities that can handle the app's launch intent
                List<ResolveInfo> ris = pm.queryIntentActivities( launchIntent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER );

                for ( ResolveInfo ri : ris )
                {
                    ActivityInfo ai = ri.activityInfo;
                    String packageName = ai.packageName.toLowerCase(Locale.US);

                    if (targetedPkgs.contains(packageName))
                    {
                        intents.add(ri);
                    }
                }
            }

            catch ( Exception exc )
            {
                CLogger.errorWithThrowable( SENDEMAIL_TAG, "problem adding XGate intent", exc );
            }
        }

        // ======================================================================================

        // next app
        targetedPkgs.add( GLOBALSTAR_PKG );
        launchIntent = null;

        try
        {
            launchIntent = pm.getLaunchIntentForPackage( GLOBALSTAR_PKG );

            if ( launchIntent != null )
            {
                launchIntent.addCategory( Intent.CATEGORY_LAUNCHER );
            }
        }

        catch ( Exception exc )
        {
            // not available -- skip it
        }

        if ( launchIntent != null )
        {
            try
            {
                // get the activities that can handle the app's launch intent
                List<ResolveInfo> ris = pm.queryIntentActivities( launchIntent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER );

                for ( ResolveInfo ri : ris )
                {
                    ActivityInfo ai = ri.activityInfo;
                    String packageName = ai.packageName.toLowerCase( Locale.US );

                    if (targetedPkgs.contains(packageName))
                    {
                        intents.add(ri);
                    }
                }
            }

            catch ( Exception exc )
            {
                CLogger.errorWithThrowable( SENDEMAIL_TAG, "problem adding Globalstar intent", exc );
            }
        }

        return intents;
    }

    public boolean xgateCredentialsValid()
    {
        // With no contract attached, credentials count as invalid, so the SMTP send is not queued.
        EmailContract contract = getContract();
        if ( contract == null ) {
            CLogger.warn(TAG, "xgateCredentialsValid -- contract is null. Exiting!");

            // no credentials!
            return false;
        }

        return contract.hasValidCredentials();
    }

    public void showEmailHelp()
    {
        // show email application help
        EmailContract contract = getContract();

        if ( contract == null ) {
            return;
        }

        contract.showHelp();
    }

    public void sendEmail()
    {
        // Nothing happens, and no message is shown, when no row is checked.
        if ( mListActivity == null )
        {
            CLogger.logAtPriority( "DownloadEmailFragment", Log.ERROR, "sendEmail -- activity is null, unable to proceed." );
        }

        else
        {
            int totalSelected = numDownloadsChecked();

            if ( totalSelected != 0 )
            {
                selectEmailClientGenerateEmail();
            }
        }
    }

    /**
     * obtain the set of TO addresses for the request email.
     */
    public static String[] getTO()
    {
        return getTO( false );
    }

    /**
     * obtain the set of TO addresses; a dummy one when debugging.
     */
    private static String[] getTO(boolean debug)
    {
        String[] retval;
        // The debug address is used only to build the placeholder query intent. Real sends always
        // use EMAIL_TO.
        if ( debug )
        {
            retval = new String[] { "someone@mail.example" };
        }
        else
        {
            retval = new String[] { EMAIL_TO };
        }

        return retval;
    }

    public static String getSubject()
    {
        return getSubject( false );
    }

    private static String getSubject(boolean useDummy)
    {
        String subject = useDummy ? DUMMY_SUBJECT : EMAIL_SUBJECT;

        return subject;
    }

    /**
     * The tabbed list's side of the contract: its account checks and help screen stand for the
     * credential check and help display the fragment asks for.
     */
    public interface EmailHelpListener extends EmailContract {
        boolean hasEmailPassword();
        boolean hasEmailServer();
        boolean hasEmailUsername();
        void showEmailHelp();

        @Override
        default void showHelp() {
            showEmailHelp();
        }

        @Override
        default boolean hasValidCredentials() {
            return hasEmailUsername() && hasEmailServer() && hasEmailPassword();
        }
    }

    /** protocol contract for an e-mail fragment. **/
    interface EmailContract extends ViewClickListener {
        /**
         * The host supplies help display and the satellite credential check that this fragment
         * cannot do itself.
         */
        void showHelp();
        boolean hasValidCredentials();
    }
}
