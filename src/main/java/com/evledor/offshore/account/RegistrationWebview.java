package com.evledor.offshore.account;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;

import com.evledor.mobile.android.menu.MenuRow;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.web.PWGWebViewFragment;
import com.evledor.mobile.android.web.WebViewErrorReason;
import com.evledor.mobile.android.webfrag.RefreshMode;
import com.evledor.mobile.android.xweb.ContractWebFragment;
import com.evledor.mobile.android.xweb.JsBridgeFragment;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.ported.ServerCredentials;
import com.evledor.util.PWConnectionHelper;

import app.menu.MainMenu;

/**
 * Web view fragment that shows the registration page.
 */
@Keep
public class RegistrationWebview extends ContractWebFragment<JsBridgeFragment.BridgeContract> {

    /**
     * Log tag for this fragment. Connection errors are logged under it, while local page loads use
     * LOAD_TAG.
     */
    private static final String TAG = RegistrationWebview.class.getSimpleName();

    /** Log tag for loading local files. */
    private static final String LOAD_TAG = "localPage";

    private static final String CONNECT_FAILURE = "Cannot connect to Acme Marine. ";

    protected Bundle mExtras;

    private boolean mIsLoggedIn;
    private boolean mLoggingIn;

    private static final String LOGIN_BRIDGE_NAME = "evledor";

    private String mSmartPhoneData;

    /**
     * Taken from getHandler() when the field is initialised, before the constructor body runs.
     * Work posted through it in requestRegistration and onConnectionError runs on that handler's
     * thread, not the caller's.
     */
    private Handler mGUIThread = getHandler();

    /** The title shown in the menu for this page. */
    private String mTitle;

    /**
     * Starts with the requested URL cleared.
     */
    public RegistrationWebview() {
        clearRequestedUrl();
    }

    private boolean getLiveSite() {
        return isLiveSite();
    }


    /** Load built-in asset page about connection errors. */
    private void loadConnectionErrorPage() {
        CLogger.infoWithTag(TAG, "{13} Load connection-error page");
        final String page = "file:///android_asset/html/connection_error.html";
        loadLocalPage(page);
    } // loadConnectionErrorPage

    /** Loads the given page from our asset collection. */
    private void loadLocalPage(String pageName) {
        final String ourErrorPageWeb = "file:///android_asset/html/connection_error.html";
        ourErrorPageWeb.equals(pageName);
        WebView webView = getWebView();
        if (webView != null) {
            CLogger.infoWithTag(LOAD_TAG, "loadLocalPage -- loading page: " + pageName);
            webView.loadUrl(pageName);
        } else {
            String errMsg = "Webview did not exist. Trying to load page: " + pageName;
            CLogger.logAtPriority(LOAD_TAG, Log.ERROR, errMsg);
        }
    } // loadLocalPage

    /**
     * Posts the load rather than running it inline, so the URL is resolved and loaded later on the
     * handler's thread. The space in the referral type is already percent-encoded as %20.
     */
    private void requestRegistration() {
        mGUIThread.post(new Runnable() {

            private static final String RUNNABLE_TAG = "RA-reg-webview";

            @Override
            public void run() {
                // The runnable runs on mGUIThread, whose name is given back at the end.
                final String previousName = Thread.currentThread().getName();
                Thread.currentThread().setName(RUNNABLE_TAG);
                ServerCredentials serverCreds =  ServerCredentials.getInstance();
                String url = serverCreds.resolveUrl("/register/free/yourDetails?referralType=" + "Offshore%20App");

                // Bypasses the cache so the registration form is fetched from the server each
                // time.
                loadUrlNoCache(url);
                Thread.currentThread().setName(previousName);
            }
        });
    }


    /**
     * Show a simple toast with the provided text message.
     *
     * @param msg The message to be shown to the user.
     */
    private static void showToast(final String msg) {
        Context ctx = OffshoreApp.getContext();
        Toast toast = Toast.makeText(ctx, msg, Toast.LENGTH_LONG);
        toast.show();
    } // showToast

    /**
     * Handles finish() call for this fragment/activity.
     */
    @Override
    public void finishFragment() {
        CLogger.infoWithTag(TAG, getClassname() + " -- finishFragment...");

        super.finishFragment();

        // getActivity() is null once the fragment is detached, so the null check is needed. The
        // cast throws ClassCastException if the host activity is not an AppCompatActivity.
        Activity frag = (AppCompatActivity) getActivity();
        if(frag != null){
            frag.finish();
        }

    } // finishFragment

    @Override
    protected String getMenuTitle() {
        return mTitle;
    } // getMenuTitle


    /**
     * Get url to be loaded into the webview.
     *  @param savedInstance bundle that may hold the url
     * @return String that has the url to be loaded
     */
    protected String getUrlToLoad(Bundle savedInstance) {

        // Stays null when there is no bundle, or when the bundle has no
        // "com.evledor.webview.url" entry.
        String url = null;

        if(savedInstance != null){
            url = savedInstance.getString("com.evledor.webview.url");
        }

        CLogger.error(TAG, "getUrlToLoad -- url to load is: " + url);

        return url;
    } // getUrlToLoad


    /**
     * Handle an error found by the webview. Without a connection, an alert is shown
     * and the error page is loaded after a delay; otherwise the error page is loaded directly.
     *
     * @param reason The reason for the error; for logging
     */
    @Override
    public void handleConnectionError(WebViewErrorReason reason) {
        String reasonName = (reason == null)
                ? "-null-" : reason.toString();

        CLogger.infoWithTag(TAG, "Got error: " + reasonName);

        // Queries connectivity at the moment of the error rather than relying on an earlier
        // result.
        boolean hasNet = PWConnectionHelper.refreshConnected();

        // Only the offshore app handles the error here; any other build just logs it.
        if (PWGWebViewFragment.isOffshoreApp()) {
            // With no network, the flight-mode alert is shown and the error page follows after
            // onConnectionError's 1000 ms delay. With network, the error page loads at once.
            if (false == hasNet) {
                createFlightModeAlert();
                onConnectionError();
            } else {
                loadConnectionErrorPage();
            }
        } else {
            CLogger.logAtPriority(TAG, Log.ERROR, "handleConnectionError -- FIX ME -- unexpected use case?");
        }
    }


    @Override
    protected void loadData() {
        //  For RegistrationWebview... no-op...
    } // loadData

    @Override
    protected void loadDefaultUrl() {
        requestRegistration();
    } // loadDefaultUrl

    /**
     * Open a given page by its id.
     *
     * @param pageId The id of the page to open.
     */
    @Override
    public void loadPageWithId(String pageId) {
        // An unknown id yields no menu row and the call does nothing. A null contract also returns
        // silently.
        MenuRow menuRow = MainMenu.findMenu(pageId, false);
        if (menuRow != null) {
            JsBridgeFragment.BridgeContract contract = getContract();
            if (null == contract) {
                return;
            }
            contract.loadPage(menuRow);
        } // if
    } // loadPageWithId

    public void loadStartPage() {
        loadDefaultUrl();
    } // loadStartPage

    /**
     * Hides the loading indicator and loads the error page after a short delay.
     */
    public void onConnectionError() {

        final String RUNNABLE_TAG = "T-connError-webView";

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final String previousName = Thread.currentThread().getName();
                Thread.currentThread().setName(RUNNABLE_TAG);
                CLogger.infoWithTag(RUNNABLE_TAG, "<Callback> onConnectionError -- spinner + error page...");

                loadConnectionErrorPage();

                CLogger.infoWithTag(RUNNABLE_TAG, "<Callback> onConnectionError -- Done!");
                Thread.currentThread().setName(previousName);
            } // run
        }; // Runnable

        // The spinner is hidden now, and the error page is loaded 1000 ms later on mGUIThread.
        showHideLoadingIndicator(false);
        final int backoffMilliSeconds = 1000;
        mGUIThread.postDelayed(runnable, (long) backoffMilliSeconds);
    }


    /**
     * When the page finishes loading on a non-live site, fill in the login form if it is shown.
     *
     * @param url The URL that just finished loading.
     */
    @Override
    public void onPageFinished(String url) {
        final String LOG_TAG = RegistrationWebview.TAG;
        final String LOG_TAG_PREFIX = LOG_TAG + ".onPageFinished -- ";

        super.onPageFinished(url);

        String printUrl = "-unknown-";
        if (url != null) {
            printUrl = url;
        }

        // indexOf > 0 needs "login" after the first character, so a URL that starts with "login"
        // does not match.
        if (!getLiveSite() && url != null && url.indexOf("login") > 0) {
            // Test-only auto-fill of the login form
            CLogger.info("{wvc} injecting login details...");
            StringBuilder js = new StringBuilder();
            String username = "user@example.com";
            String password = "PASSWORD_PLACEHOLDER";
            // Each field is set inside its own try/catch, so a missing form or field does not stop
            // the other assignment. The whole script runs as an immediately invoked function.
            js.append("(function() { try { document.forms.loginForm.username.value = ");
            js.append("'").append(username).append("'; } catch (err) {} ");
            js.append("try { document.forms.loginForm.password.value = ");
            js.append("'").append(password).append("'; } catch (err) {} ");
            js.append("})()"); // run the string-content we just created

            injectIntoWebview(js.toString(), LOG_TAG_PREFIX);
        } // if non-live and url contains "login"...

        int errLvl = Log.DEBUG;
        CLogger.logAtPriority(LOG_TAG, errLvl, "PageFinished for [" + printUrl + "]... done");
    } // onPageFinished

    @Override
    public void refreshPage(RefreshMode refreshType) {
        String logTag = TAG;
        CLogger.logAtPriority(logTag, Log.WARN,
                "refreshPage -- TODO; implement me?");
    }


    @Override
    protected void reloadCurrentlySelectedPage() {
        String logTag = TAG;
        // Reloading is delegated to the contract. Without one, the reload is logged and skipped.
        JsBridgeFragment.BridgeContract contract = getContract();
        if (contract == null) {
            CLogger.logAtPriority(logTag, Log.ERROR, new StringBuilder()
                    .append("reloadCurrentlySelectedPage -- ")
                    .append("Contract was null!").toString());
            return;
        }
        contract.reloadSelectedPage();
    }

    /**
     * Assign the page title
     *
     * @param pageTitle The title shown in the menu UI element.
     */
    public void setTitle(String pageTitle) {
        mTitle = pageTitle;
    } // setTitle

    public void setupPage(String pageTitle, String pageMapping) {
        String logMsg = new StringBuilder()
                .append("setupPage -- title=").append(pageTitle)
                .append(" ; mapping=").append(pageMapping).toString();

        // The title is set before the menu refresh so the refreshed menu shows it. A failed
        // refresh is logged and swallowed, and setup still completes.
        setTitle(pageTitle);
        // Enable navigation for this page
        SettingsManager.addSettingNative("App_EnableNavigation", Boolean.TRUE, "setupPage");

        try {
            refreshMenuForFragment();
        } catch (Exception e) {
            CLogger.unconditionalInfoWithThrowable(TAG, "setupPage -- failed to refresh action bar", e);
        }

    } // setupPage


    /**
     * Called by the framework to allow notification that the webview is ready for further configuration.
     */
    @Override
    protected void signalWebviewReady() {
        String logTag = TAG;
        // The base class is signalled first, and only then is the contract told the webview is
        // ready. A null contract is logged and the notification is skipped.
        super.signalWebviewReady();

        JsBridgeFragment.BridgeContract contract = getContract();
        if (contract == null) {
            CLogger.logAtPriority(logTag, Log.ERROR, new StringBuilder()
                    .append("signalWebviewReady -- ")
                    .append("Contract was null!").toString());
            return;
        }
        contract.onWebviewReady();
    } // signalWebviewReady

} // class RegistrationWebview
