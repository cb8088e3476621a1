/*
 * Specialises the Iridium GO tab for the Optimizer device, which is reached through
 * BaseDownloader's GMN optimizer interface. makeConnection sets a local "attempting connection"
 * flag and posts a LoopWorker that clears it after 90 seconds, and attemptingConnection ORs this
 * flag with BaseDownloader's GMN connecting flag. deviceSetup and disconnect hand their work to
 * SharedExecutor as Runnables, and both return early when BaseDownloader or its optimizer
 * interface is missing. A device counts as ready when the interface exists and the GMN status is
 * anything but NOT_DETECTED. Status text is refreshed when the tab switches to active.
 */
package com.evledor.offshore.dwnld;

import android.os.Handler;
import android.util.Log;

import androidx.annotation.Keep;

import com.evledor.interop.GMN;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.offshore.ported.DiallerStatus;
import com.evledor.task.SharedExecutor;
import com.evledor.util.LoopWorker;

import app.files.GmnHelper;

/**
 * Fragment used to manage Optimizer operations.
 */
@Keep
public class DownloadOptimizerFragment extends DownloadIridiumGoFragment {
	public static final String TAG = DownloadOptimizerFragment.class.getSimpleName();
	
	/**
	 * Multiplied by 1000 for postDelayed, giving 90,000 ms.
	 */
	private static final int OPTIMIZER_CONNECTION_TIMEOUT = 90; // seconds
	/**
	 * Last value passed to notifyVisibilityChanging, kept so the method acts only when the value
	 * changes.
	 */
	private volatile boolean mActive;
	/**
	 * Written by makeConnection, by the posted reset worker and by runnables handed to
	 * SharedExecutor.
	 */
	private volatile boolean mAttemptingConnection;
	/**
	 * Reset worker from the most recent makeConnection; resetAttemptingConnection pauses it and
	 * sets it back to null.
	 */
	private volatile LoopWorker mResetAttempting;

	/**
	 * Have we made a connection attempt?
	 * 
	 * @return true if so
	 */
	private boolean isAttemptingConnection() {
		return mAttemptingConnection;
	}

	@Override
	protected boolean attemptingConnection() {
		boolean attempt = false;
		
		final BaseDownloader gd = BaseDownloader.getInstance();
		if (gd != null) {
			// With no BaseDownloader instance this returns false even when the local flag is set.
			attempt = gd.isGmnConnecting() || isAttemptingConnection();
		}
		
		return attempt;
	}

	@Override
	protected void deviceCleanup() {
		try {
			disconnect("deviceCleanup");
		} catch (Exception ex) {
			CLogger.warnWithThrowable(TAG, "problem in " + "deviceCleanup -- ", ex);
		} finally {
			CLogger.logAtPriority(getClassname(), Log.VERBOSE, "deviceCleanup -- " + "done.");
		}		
	}

	/**
	 * Is the interface setup in BaseDownloader?
	 * 
	 * @return true if so
	 */
	public boolean deviceInterfaceSetup() {
		boolean result = false;
		
		final BaseDownloader gd = BaseDownloader.getInstance();
		
		if (gd != null) {
			GMN.OptimizerInterface gmn = gd.getOptimizerInterface();
			// Only the presence of the interface is checked.
			result = gmn != null;
		}
		
		return result;
	}
	
	@Override
	protected void deviceSetup() {
		final BaseDownloader gd = BaseDownloader.getInstance();
		if (gd == null) {
			return;
		}
		GMN.OptimizerInterface gmnInterface = gd.getOptimizerInterface();
		// Setup is skipped here; isDeviceReady reports false in the same state.
		if (gmnInterface == null) {
			CLogger.logAtPriority(TAG, Log.ERROR, "deviceSetup -- not setup in BaseDownloader! FATAL");
			return;
		}
		
		try {
			
			// Setup consists only of clearing any pending attempt state, and that work is handed
			// to SharedExecutor instead of running on the caller.
			Runnable resetAttemptRunnable = new Runnable() {
				
				private static final String RUN_TAG = "R-DSF#setup"; 

				@Override
				public void run() {
					try {
						resetAttemptingConnection();
					} catch (Exception ex) {
						CLogger.logAtPriorityWithThrowable(RUN_TAG, Log.ERROR, "problem in " + RUN_TAG, ex);
					}
				}				
			};

			SharedExecutor.execute(resetAttemptRunnable);	
			
		} catch (Exception ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "Problem in deviceSetup", ex);
		}
	}

	@Override
	protected void disconnect(final String reason) {
		
		final BaseDownloader gd = BaseDownloader.getInstance();
		if (gd == null) {
			return;
		}
		// The interface fetched here is captured by the runnable and passed to GmnHelper.
		GMN.OptimizerInterface gmnInterface = gd.getOptimizerInterface();
		
		if (gmnInterface != null) {
			Runnable disconnectRunnable = new Runnable() {
				
				private static final String RUN_TAG = "R-DOF#disconnect"; 

				@Override
				public void run() {
					try {				
						// Clears the local attempt state first, so attemptingConnection no longer
						// reports a connection in progress through this flag.
						resetAttemptingConnection();
						
						final String dType = DownloaderType.OPTIMIZER.toString(); 
						final BaseDownloader gd = BaseDownloader.getInstance();
						if (gd != null) {
							gd.setOnDemandMode(false);
							// Any pending slow disconnect for the optimizer type is cancelled
							// before the tab is disconnected, and then GmnHelper disconnects the
							// captured interface.
							gd.cancelSlowDisconnectFor(dType);
							gd.disconnectTab("R-DOF#disconnect.disconnect", dType);
						}
						GmnHelper.getInstance().disconnect(gmnInterface, "R-DOF#disconnect");
						CLogger.logAtPriority(getClassname(), Log.VERBOSE, "disconnect [" + dType + "] -- called for: " + reason);
					} catch (Exception ex) {
						CLogger.logAtPriorityWithThrowable(RUN_TAG, Log.ERROR, "problem in " + RUN_TAG, ex);
					}
				}				
			};
			
			SharedExecutor.execute(disconnectRunnable);			
		} else {
			// Without an interface nothing is disconnected; the call is only logged.
			CLogger.logAtPriority(getClassname(), Log.ERROR, "disconnect -- not setup in BaseDownloader; Nothing to do!!");						
		}					
	}
  
	@Override
	public boolean isDeviceReady() {
		if (!deviceInterfaceSetup()) {
			CLogger.logAtPriority(TAG, Log.VERBOSE, "isDeviceReady -- " + "interface not setup!");
			return false;
		}
		
		final BaseDownloader gd = BaseDownloader.getInstance();
		if (gd == null) {
			return false;
		}
		DiallerStatus status = gd.getGmnStatus();
		// Every status other than NOT_DETECTED counts as ready.
		return (DiallerStatus.NOT_DETECTED != status);
	}

	@Override
	protected boolean makeConnection() {
		// The parent asks BaseDownloader.connect, and its result becomes the local flag.
		boolean attempting = super.makeConnection();
		setAttemptingConnection(attempting);
		
		// A new worker replaces the reference on each call. Example: if connect returns true and a
		// handler exists, the flag reads true until the worker runs 90 s later, unless
		// resetAttemptingConnection clears it first.
		mResetAttempting = new LoopWorker() {
			private static final String RTAG = "R-resetAttempting";
			
			@Override
			protected String getLogTag() {
				return RTAG;
			}
			@Override
			public void doWork() {
				try {
					setAttemptingConnection(false);

					CLogger.logAtPriority(RTAG, Log.VERBOSE, "reset 'attemptingConnection'");
				} catch (Exception ex) {
					CLogger.logAtPriorityWithThrowable(RTAG, Log.ERROR, "Problem in makeConnection.run", ex);
				}
			}		
		};
		
		Handler handler = getHandler();
		if ((handler != null) && attempting) {
			handler.postDelayed(mResetAttempting, (OPTIMIZER_CONNECTION_TIMEOUT * 1000)); // seconds 
		}		
		
		return attempting;
	}
	
	@Override
	protected String notAllowedMessage() {
		return "Download(s) cancelled.\n\nPlease wait for 'Ready to connect' status before starting.";
	}
	
	@Override
	public void notifyVisibilityChanging(boolean active) {
		super.notifyVisibilityChanging(active);
		
		// Repeated calls with the same value return right after super, so the status text is
		// refreshed only on a switch to active.
		if (mActive == active) {
			return;
		}	
		mActive = active;

		if (active) {
			refreshGUIProperties();
		}
	}

	@Override
	protected void refreshGUIProperties() {
		try {
			final BaseDownloader gd = BaseDownloader.getInstance();
			if (gd != null) {
				// Sends the optimizer status text instead of the parent's GO status update
				// request; any exception is logged.
				gd.notifyOptimizerStatusText();
			}
		} catch (Exception ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in " + "refreshGUIProperties -- ", ex);
		}
	}

	@Override
	public void resetAttemptingConnection() {
		if (mResetAttempting != null) {
			// Pauses and drops the pending worker before clearing the flag.
			mResetAttempting.pause();
			mResetAttempting = null;
		}
		setAttemptingConnection(false);
	}
	
	@Override
	protected void setAttemptingConnection(boolean attemptingConnection) {
		mAttemptingConnection = attemptingConnection;
	}
	 
	@Override
	protected void setTransport(DownloadWebRow row) {
		row.setTransport(DownloadRow.DownloadTransport.OPTIMIZER);
	}
	
	// end DownloadOptimizerFragment
}
