package com.evledor.offshore.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evledor.mobile.android.menu.MenuRow;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.PWFragmentActivityBase;
import com.evledor.mobile.android.xweb.ContentWebFragment;
import com.evledor.mobile.android.xweb.JsBridgeFragment;
import com.evledor.offshore.R;

import actionbar.ActionBarHelper;
import app.menu.MenuSelection;

/**
 * Hosts the registration web fragment. On creation it marks the user as logged out and defaults
 * the result to RESULT_CANCELED.
 */
public class RegistrationActivity extends PWFragmentActivityBase implements JsBridgeFragment.BridgeContract, ContentWebFragment.ContentFragmentListener {
	public static final String TAG = RegistrationActivity.class.getSimpleName();

	private RegistrationWebview webview;
	private MenuRow currentMenuItem = null;
	private boolean firstLoad = true;
	private boolean hasValidParams;
	private boolean finishRequested2 = false; // method 2
	private String url;
	private String mappingName;
	private String pageTitle;
	private boolean startPageLoaded = false;

	private void addRegistrationFragment() {
		String logTag = TAG;
		CLogger.unconditionalInfo(logTag, ".addRegistrationFragment -- " + "starting...");

		try {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			boolean newFragment = false;

			// If no fragment is found and the content frame is absent, neither branch runs, the
			// transaction is never committed, and nothing is shown.
			webview = (RegistrationWebview) fm.findFragmentById(android.R.id.content);

			/*
			 * Add a new fragment only if none exists yet and the activity
			 * contains the fragment container; otherwise show the existing one.
			 */
			if ((null == webview) && (findViewById(R.id.m_menuitem_content) != null)) { // no fragment found and
																						// activity contains
																						// 'content' frame
				CLogger.unconditionalInfo(logTag, getActivityName() + ".addRegistrationFragment -- creating new fragment");

				// create and save a new source content fragment
				webview = new RegistrationWebview();
				ft.add(android.R.id.content, webview).commit();
				newFragment = true;
			}

			else if (null != webview) { // found a webview
				CLogger.unconditionalInfo(logTag, getActivityName() + ".addRegistrationFragment -- fragment already existed");

				ft.show(webview).commit();
			}

			CLogger.unconditionalInfo(logTag, ".addRegistrationFragment --  -- done; " + (newFragment ? "created new registration fragment" : "showing existing registration fragment"));

		} catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in " + ".addRegistrationFragment -- ", e);

		}
	}

	private boolean isFinishRequested2() {
		return finishRequested2;
	}

	private void setUrl(String url) {
		this.url = url;
	}

	private void setPageInfo(String title, String mappingName) {
		this.pageTitle = title;
		this.mappingName = mappingName;
	}

	@Override
	public boolean hasDefaultAction() {
		return this.startPageLoaded;
	}

	@Override
	public void reloadSelectedPage() {
		MenuSelection menuSelection = MenuSelection.getInstance();

		MenuRow currentlySelected = menuSelection.getSelectedMenuOrDefault();

		if ((null != currentlySelected) && !currentlySelected.isNativeUrl()) {
			loadPage(currentlySelected);
		} else {
			CLogger.logAtPriority(TAG, Log.ERROR, "reloadCurrentlySelectedPage -- " + "current page is null or a native page. Can't reload");
		}
	}

	@Override
	public void loadPage(MenuRow menuRow) {
		if (null == menuRow) {
			return;
		}

		// look for duplication checks
		if (null != currentMenuItem) {
			// A repeated row is only logged. It is still stored below.
			if (menuRow.equals(currentMenuItem)) {
				CLogger.logAtPriority(TAG, Log.VERBOSE, "updateContent#2 -- looks like we're reloading this row:\n\t" + menuRow);
			}
		}

		currentMenuItem = menuRow;
	}

	@Override
	protected void onLayoutSetup() {
		// use layout with content fragment added
		addRegistrationFragment();
	}

	@Override
	public void onContentPageFinished(String url) {
	}

	@Override
	protected void onSetupComplete() {
		super.onSetupComplete();

		// The result gates onResume's start-page load. When the params are invalid, the title and
		// mapping name stay null but are still passed to the fragment.
		this.hasValidParams = readBundleParams();

		if (null != webview) {
			webview.setupPage(pageTitle, mappingName);
		}
	}

	protected void finishIfRequested() {
		if (isFinishRequested2()) {
			finishAndCloseParent();
		}
	}

	@Override
	public void onContentFragmentClosing() {
		// handle case where request has been made to close fragment
		if (!isFinishing()) {
			// The isFinishing guard keeps finish from being called a second time when a close is
			// already under way.
			finish();
		}
	}

	@Override
	public void onWebviewReady() {
	}

	// extract input params at startup
	protected boolean readBundleParams() {
		String logTag = TAG;

		// get URL to load from ContentActivity parameters
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras == null) {
			CLogger.logAtPriority(logTag, Log.WARN, "getBundleParams -- ContentActivity called without 'extras'... EXITING!");
			return false;
		}

		String url = extras.getString("com.evledor.mobile.android.menu.EXTRA_URL");

		// This sentinel path is rejected just like a missing URL.
		if ((null == url) || url.equals("/dontloadthisnonsense")) {
			CLogger.infoWithTag(logTag, "getBundleParams -- ContentActivity called with invalid/Null 'EXTRA_URL'... EXITING!");
			return false;
		}

		setUrl(url); // cache internally

		// now retrieve additional params
		String pageTitle = extras.getString("com.evledor.mobile.android.menu.EXTRA_TITLE");
		String mappingName = extras.getString("com.evledor.mobile.android.menu.EXTRA_MAPPINGNAME");

		setPageInfo(pageTitle, mappingName);

		return true;
	}

	/**
	 * Loads the start page in the registration fragment, if present.
	 */
	protected void loadStartPage() {
		if (null != webview) {
			webview.loadStartPage();
			// Set only when a fragment exists. hasDefaultAction reports this flag.
			startPageLoaded = true;

		} else {
			CLogger.logAtPriority(TAG, Log.ERROR, "loadPage -- content fragment is null. Unable to load page!");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBarHelper.configure(this, "", null, true, false, TAG + ".onCreate");

		SettingsManager.setLoggedIn(false, TAG + ".onCreate", RequestSource.NATIVE);

		// default to 'cancelled' on exit.
		setResult(Activity.RESULT_CANCELED);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The start page is loaded only on the first resume, and only while the params are valid.
		if (hasValidParams && firstLoad) {
			loadStartPage();

			// flip now
			firstLoad = false;
		}
	}

	@Override
	protected boolean shouldLoadLayout() {
		return false;
	}

	@Override
	protected void loadLayout() {
		// main layout, containing [maybe] fragments.
		setContentView(R.layout.content_layout);
	}

	@Override
	public void showDownloadSettings() {
	}

	/**
	 * Both the Back key and onContentFragmentClosing end here, so any close-parent handling runs
	 * before the activity finishes.
	 */
	@Override
	public void finish() {
		finishIfRequested();

		super.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { // handle physical
															// 'Back' button on
															// devices
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:

				finish();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

}
