/*
 * Base for settings screens that rebuild on request and show a progress dialog while a sync runs.
 * EventBus events drive it: RebuildSettings calls requestRebuild when shouldRebuildSettings allows
 * it, and SyncStatusUpdate opens, updates or closes a progress dialog. Sync events are handled
 * only while canShowSyncProgress holds, which by default means the DownloadSpecial download is
 * active. The volatile progressDialog field is shared by the event handlers, posted runnables and
 * onPause/onStop, which dismiss it at once.
 */
package com.evledor.offshore.pref.gui;

import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.eventbus.RebuildSettings;
import com.evledor.offshore.eventbus.SyncStatusEnum;
import com.evledor.offshore.eventbus.SyncStatusUpdate;
import com.evledor.offshore.ported.DownloadSpecial;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base class for settings screens that can be rebuilt on request and show a progress dialog while syncing.
 */
public abstract class RefreshableSetnBase extends SettingsBase {
	private static final String TAG = "RefreshSetgBase";
	// ------------------------------------------------------------------------------------------------------------------------------
	// Properties - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// ------------------------------------------------------------------------------------------------------------------------------
	private volatile AlertDialog progressDialog = null; // non-null while a progress dialog is shown
	// ------------------------------------------------------------------------------------------------------------------------------
	// Constants - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// ------------------------------------------------------------------------------------------------------------------------------
	private static final String EVENT_TAG = "RefreshSetgBase.EBus";

	// ------------------------------------------------------------------------------------------------------------------------------
	// Methods - private - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// ------------------------------------------------------------------------------------------------------------------------------
	/**
	 * Dismiss the progress dialog, optionally after a short delay
	 */
	private synchronized void dismissProgress(final boolean delayed) {
		if (getProgressDialog()!=null) {
			try {
				if (delayed) {
					// With a main handler, the delayed path waits 300 ms and returns; without one
					// it falls through and dismisses at once. The posted runnable runs outside
					// this method's lock and checks for null again, since the dialog may already
					// be gone.
					Handler handler = getMainHandler();
					if (handler!=null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								try{
									AppCompatDialog proggress = getProgressDialog();
									if (proggress!=null) {
										proggress.dismiss();
									}
									setProgressDialog(null);
								}catch(Exception ex) {
									final String EXC__problem = "problem dismissing progress dialog: ";
									CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, EXC__problem, ex);
								}
							}
						}, 300L);
						return;
					}//has handler
				}//delayed request
				AppCompatDialog proggress = getProgressDialog();
				if (proggress!=null) {
					proggress.dismiss();
				}
				setProgressDialog(null);
			}catch(Exception ex) {
				final String METH_NAME = TAG +".dismissProgress -- ";
				final String EXC__problem = METH_NAME +"problem dismissing dialog: ";
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, EXC__problem,ex);
			}
		}
	}

	// ------------------------------------------------------------------------------------------------------------------------------
	// Methods - getters/setters - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// ------------------------------------------------------------------------------------------------------------------------------
	private AlertDialog getProgressDialog() {
		return progressDialog;
	}

	/**
	 * False when there is no DownloadSpecial instance or when it is disabled; this gates both the
	 * sync dialog and the polling calls.
	 */
	private boolean isDownloadActive() {
		boolean ok = false;
		DownloadSpecial ds = DownloadSpecial.getInstance();
		if(ds!=null) {
			ok = !ds.isDisabled();
		}
		return ok;
	}

	private void setProgressDialog(AlertDialog progressDialog) {
		this.progressDialog = progressDialog;
	}

	// ------------------------------------------------------------------------------------------------------------------------------
	// Methods - protected - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// ------------------------------------------------------------------------------------------------------------------------------
	@Override
	protected String getLogName() {
		return TAG;
	}

	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	public void onMessageEvent(RebuildSettings event) {
		event.getInfo();
		if (shouldRebuildSettings()) {
			requestRebuild();
		}
	}

	@Override
	protected void onPause() {
		// Dismissed at once, not delayed, because the activity is leaving the foreground; onStop
		// does the same.
		dismissProgress(false);
		super.onPause();
	}

	@Override
	protected void onStop() {
		dismissProgress(false);
		super.onStop();
	}

	protected boolean shouldRebuildSettings() {
		return true;
	}

	protected boolean canShowSyncProgress() {
		return isDownloadActive();
	}

	protected void setRoutingSyncState(boolean on) {
		final String log = "RefreshSetgBase";
		final String logPrefix = "RefreshSetgBase.startStopRoutingSync("+on+") -- ";
		try{
			// Polling is started or stopped only while the download is active; with no instance or
			// a disabled one the call does nothing, and any exception is logged.
			DownloadSpecial ds = DownloadSpecial.getInstance();
			if (ds!=null) {
				if (isDownloadActive()) {
					if (on) ds.startPolling(logPrefix);
					else    ds.stopPolling(logPrefix);
				}//active
			}
		}catch (Exception ex) {
            final String msg = logPrefix +"problem: ";
            CLogger.logAtPriorityWithThrowable(log, Log.ERROR, msg, ex);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	public void onMessageEvent(SyncStatusUpdate status){
		// Every sync event is ignored unless progress can be shown.
		final boolean onlyfor_XX_ = canShowSyncProgress();
		if (!onlyfor_XX_) {
			return;
		}
		final SyncStatusEnum syncState = status.getStatus();
		final boolean downloadStarted = (SyncStatusEnum.STARTED == syncState);
		if (downloadStarted){//Show progress dialog
			// At most one dialog at a time: a second STARTED while one is open is logged and
			// dropped.
			if (getProgressDialog()!=null) {
				final String ERR_alreadyExists = TAG +".onMessageEvent [SyncStatusUpdate]" +
						                                   "progress dialog already exists. Not creating a new one!";
				CLogger.logAtPriority(TAG, Log.ERROR, ERR_alreadyExists);
				return;
			}
			else {
				setProgressDialog(AppUtils.showProgressDialog(RefreshableSetnBase.this, "Synchronizing.\nPlease wait.", true));
			}
		}//download started
		else {
			// SUCCESS with a dialog and a handler shows "Done" and schedules dismissal; any other
			// status, or SUCCESS with no dialog or handler, falls through to a dismissal after the
			// 300 ms delay.
			if (SyncStatusEnum.SUCCESS == syncState) {
				//Add message in progress dialog
				AlertDialog progressDialog = getProgressDialog();
				Handler handler = getMainHandler();
				if (progressDialog != null && handler!=null) {
					Runnable dismissRunnable = new Runnable() {
						@Override
						public void run() {
							dismissProgress(true);
						}
					};
					String MSG__ = "Synchronizing.\nDone.";
					AppUtils.setProgressMessage(progressDialog, MSG__);
					handler.postDelayed(dismissRunnable, 2000L);
					// Returns so the immediate dismissal below is skipped: after 2000 ms,
					// dismissProgress(true) posts another 300 ms delay, so the dialog closes about
					// 2.3 s after the event.
					return;
				}
			}
			// failed, or nothing to show the result in: just dismiss
			dismissProgress(true);
		}
	}
}
