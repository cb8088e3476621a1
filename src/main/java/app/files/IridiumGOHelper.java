package app.files;

import android.util.Log;

import com.evledor.interop.IridiumGO;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.offshore.ported.IGConnectionStatus;
import com.evledor.offshore.ported.PollTimer;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;
import com.evledor.util.CountDownThread;

/**
 * Static helper which wraps IridiumGO access and the related settings used in the Offshore app.
 *
 */
public class IridiumGOHelper {

	private static final String TAG = IridiumGOHelper.class.getSimpleName();

	/**
	 * Sentinel returned by readProgressAmount when the key can't be read; startProgressTimer also
	 * writes it so that only a fresh 1.0 counts as finished.
	 */
	public static final double INVALID_PROGRESS = -1;

	public static final String SETUP_ERROR = "must call setupGO() first!"; /* callers use this for error message */

	/**
	 * These fields are volatile because startProgressTimer and the stop methods read them without
	 * holding lock.
	 */
	private static volatile IridiumGO iridiumGO;    // singleton
	private static volatile boolean initialized;
	private static volatile CountDownThread cleanupTimer;
	private static volatile CountDownThread progressTimer;
	private static volatile String lastStatusTime;

	private static final Object lock = new Object();

	/**
	 * Built during class initialisation; its constructor runs clearState, so every field starts
	 * null or false until setupGO runs.
	 */
	private static final IridiumGOHelper instance = new IridiumGOHelper();

	/**
	 * Private constructor
	 */
	private IridiumGOHelper() {
		clearState();
	}

	/**
	 * Throws BaseRuntimeException unless setupGO has run. While the VerifyingSettings key is
	 * true, the device call is skipped so two verifications never overlap.
	 */
	public static void verifySettings() {
		synchronized (lock) {
			if (!initialized) {
				BaseRuntimeException bre = new BaseRuntimeException("verifySettings -- " + SETUP_ERROR);
				throw bre;
			}

			// A failed read counts as "not verifying", so the call still goes ahead.
			if (!readVerifyingSettings()) {
				iridiumGO.verifySettings();
			}
			else {
				CLogger.logAtPriority(TAG, Log.WARN, "verifySettings -- prevented concurrent 'verifySettings' call");
			}

			CLogger.logAtPriority(TAG, Log.INFO, "verifySettings -- done");
		}
	}

	public static void applySettings() {
		synchronized (lock) {
			if (!initialized) {
				BaseRuntimeException bre = new BaseRuntimeException("applySettings -- " + SETUP_ERROR);
				throw bre;
			}

			iridiumGO.applySettings();

			CLogger.logAtPriority(TAG, Log.INFO, "applySettings -- done");
		}
	}

	private static boolean canConnect() {
		return readCanConnect();
	}

	/**
	 * Reads whether the settings say that a 'disconnect' is possible.
	 *
	 * @return true if the infrastructure could 'disconnect', otherwise false.
	 */
	private static boolean canDisconnect() {
		boolean result;

		try {
			result = SettingsManager.getSettingAsBoolean("IridiumGO_CanDisconnect");
		}
		catch (Exception ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "canDisconnect -- " + "failed reading key: "
					+ "IridiumGO_CanDisconnect", ex);
			result = false;
		}

		return result;
	}

	/**
	 * This method starts making an Iridium connection
	 **/
	public static void connect() {
		synchronized (lock) {
			if (!initialized) {
				BaseRuntimeException bre = new BaseRuntimeException("connect -- " + SETUP_ERROR);
				throw bre;
			}

			// The CanConnect setting is only advisory; dialup is always attempted.
			if (!canConnect()) {
				CLogger.logAtPriority(TAG, Log.WARN, "connect -- SM indicates we cant 'connect'... trying anyway");
			}

			iridiumGO.dialup();
			CLogger.logAtPriority(TAG, Log.INFO, "connect -- done");
		}
	}

	/**
	 * This method asks the IridiumGO to hang up its connection.
	 **/
	public static void disconnect() {
		synchronized (lock) {
			if (!initialized) {
				BaseRuntimeException bre = new BaseRuntimeException("disconnect -- " + SETUP_ERROR);
				throw bre;
			}

			// As with connect, hangup is always attempted whatever CanDisconnect says.
			if (!canDisconnect()) {
				CLogger.logAtPriority(TAG, Log.WARN, "SM indicates we cant 'disconnect'... trying anyway");
			}

			iridiumGO.hangup();

			CLogger.logAtPriority(TAG, Log.INFO, "disconnect -- done");
		}
	}

	/**
	 * Reads whether the settings say that a 'connect' is possible.
	 *
	 * @return true if the infrastructure could 'connect', otherwise false.
	 */
	public static boolean readCanConnect() {
		boolean result;

		try {
			result = SettingsManager.getSettingAsBoolean("IridiumGO_CanConnect");
		}
		catch (Exception ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, "problem in getSMCanConnect; SM key doesn't exist: " + "IridiumGO_CanConnect",
					ex);
			result = false;
		}

		return result;
	}

	/**
	 * Reads whether the settings say it is safe to navigate away from the Iridium content.
	 *
	 * @return true if it is safe to navigate away (or the setting can't be read); false otherwise.
	 */
	public static boolean readCanNavigateAway() {
		boolean result;

		try {
			result = SettingsManager.getSettingAsBoolean("IridiumGO_CanNavigateAway");
		}
		catch (Exception ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, "problem in getSMCanNavigateAway; SM key doesn't exist: "
					+ "IridiumGO_CanNavigateAway", ex);

			// Defaults to true, unlike the other readers, so a missing key never blocks
			// navigation.
			result = true;
		}

		return result;
	}

	public static int readSignalStrength() {
		int signalStrength;

		try {
			// Narrowing long to int keeps only the low 32 bits. A failed read gives 0.
			signalStrength = (int) SettingsManager.getSettingAsLong("IridiumGO_SignalStrength");
		}
		catch (Exception ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in getSMIridiumSignalStrength; "
					+ "failed reading key: " + "IridiumGO_SignalStrength", ex);

			signalStrength = 0;
		}

		return signalStrength;
	}

	public static long readConnectionStatus() {
		long result;

		try {
			result = SettingsManager.getSettingAsLong("IridiumGO_ConnectionStatus");
		}
		catch (Exception ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in getSMIridiumStatus; "
					+ "failed reading key: " + "IridiumGO_ConnectionStatus", ex);

			// The fallback 0 still goes through IGConnectionStatus.valueOf in the cleanup timer.
			result = 0;
		}

		return result;
	}

	/**
	 * Gets the text describing the current connection status, if available. Can return null.
	 */
	public static String readConnectionStatusText() {
		String result = null;

		try {
			result = SettingsManager.getSettingAsString("IridiumGO_ConnectionStatusText");
		}
		catch (Exception ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in getSMIridiumStatusText; "
					+ "failed reading key: " + "IridiumGO_ConnectionStatusText", ex);
		}

		// Null when the read throws.
		return result;
	}

	/**
	 * Reads the progress amount; 1.0 means fully done. If INVALID_PROGRESS is returned instead,
	 * the value couldn't be read.
	 */
	public static double readProgressAmount() {
		double result;

		try {
			result = SettingsManager.getSettingAsDouble("IridiumGO_ProgressAmount");
		}
		catch (Exception ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, "problem in getSMProgressAmount; SM key doesn't exist: "
					+ "IridiumGO_ProgressAmount", ex);
			result = INVALID_PROGRESS;
		}

		return result;
	}

	/**
	 * Write failures are only logged and never reach the caller.
	 */
	private static void writeProgressAmount(double progress) {
		try {
			OffshoreSettingsManager.saveSetting("IridiumGO_ProgressAmount", progress);
		}
		catch (Exception ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in setSMProgressAmount; "
					+ "failed writing key: " + "IridiumGO_ProgressAmount", ex);
		}
	}

	public static String readProgressMessage() {
		String pmsg;

        /* if this field isnt set, give it value of empty string */
		try {
			pmsg = SettingsManager.getSettingAsString("IridiumGO_ProgressMessage");
		}
		catch (Exception ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, "problem in getSMProgressMessage; "
					+ "SM key doesn't exist: " + "IridiumGO_ProgressMessage", ex);
			pmsg = "";
		}

		/* If we're not verifying settings, then leave non-breaking space as progress message */
		if (!readVerifyingSettings()) {
			pmsg = PROGRESSMESSAGE_NONE;
		}

		return pmsg;
	}

	public static String  readVerifySettingsMessage() {
		String message;

		try {
			// make sure the settings manager has been created
			OffshoreSettingsManager.getInstance();
			message = SettingsManager.getSettingAsString("IridiumGO_VerifySettingsMessage");

		}
		catch (Exception ex) {
			CLogger.warn(TAG, "getSMVerifiedSettingsMessage -- problem getting key: "
					+ "IridiumGO_VerifySettingsMessage");
			// Null when the key can't be read.
			message = null;
		}

		return message;
	}

	private static boolean readVerifyingSettings() {
		boolean result;

		try {
			result = SettingsManager.getSettingAsBoolean("IridiumGO_VerifyingSettings");
		}
		catch (Exception ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, "problem in getSMVerifyingSettings; SM key doesn't exist: "
					+ "IridiumGO_VerifyingSettings", ex);
			result = false;
		}

		return result;
	}

	public static boolean hasVerifiedSettings() {
		boolean result;

		try {
			// make sure the settings manager has been created
			OffshoreSettingsManager.getInstance();
			result = SettingsManager.getSettingAsBoolean("IridiumGO_HasVerifiedSettings");
		}
		catch (Exception ex) {
			CLogger.logAtPriority(TAG, Log.ERROR, "getSMhasVerifiedSettings -- problem getting key: " + "IridiumGO_HasVerifiedSettings");
			result = false;
		}

		return result;
	}

	public static void resetHasVerifiedSettings() {
		try {
			// Failures are only logged, so the flag may keep its old value.
			OffshoreSettingsManager.saveSetting("IridiumGO_HasVerifiedSettings", false);
		}
		catch (Exception ex) {
			CLogger.logAtPriority(TAG, Log.ERROR, "resetSMhasVerifiedSettings -- problem updating key: " + "IridiumGO_HasVerifiedSettings");
		}
	}

	public static void requestStatus() {
		synchronized (lock) {
			if (!initialized) {
				BaseRuntimeException bre = new BaseRuntimeException("getStatus -- " + SETUP_ERROR);
				throw bre;
			}

			// The device request goes first. The timestamp bookkeeping below is only for the log,
			// which shows this request and the previous one ("n/a" on the first).
			iridiumGO.status();

			// remember the time, so can report this to the caller.
			String now = DateUtils.nowFormattedWithSeconds();
			String lastReq = (lastStatusTime == null) ? "n/a" : lastStatusTime;
			lastStatusTime = now;

			CLogger.logAtPriority(TAG, Log.DEBUG, "getStatus('status') requested now @ " + now + " for i/f: " + iridiumGO + "; previous request @ " + lastReq + " -- done");
		}
	}

	/**
	 * Only drops references and does not cancel timers; teardown stops them first.
	 */
	private static void clearState() {
		iridiumGO = null;
		initialized = false;
		cleanupTimer = null;
		progressTimer = null;
		lastStatusTime = null;
	}

	private static void  teardown() {
		// Cleared before the timers are stopped, so the start methods, which check it, won't
		// create new timers meanwhile.
		initialized = false;
		if (cleanupTimer != null) {
			stopCleanupTimer();
		}

		if (progressTimer != null) {
			stopProgressTimer();
		}

		clearState();
	}

	/**
	 * Can be called repeatedly. The device instance is refreshed every time, but
	 * HasVerifiedSettings is cleared only on the first call after class load or shutdownGO.
	 * Exceptions are logged and swallowed, leaving initialized false, so later calls throw
	 * SETUP_ERROR.
	 */
	public static void setupGO() {
		synchronized (lock) {
			try {
				iridiumGO = IridiumGO.instance();

				if (initialized == false) {
					/* make sure the settings manager has been created */
					OffshoreSettingsManager.getInstance();

					/* Into SM, set "hasVerifiedSettings" to false */
					SettingsManager.addSettingNative("IridiumGO_HasVerifiedSettings", false, "setupIridium");
					CLogger.logAtPriority(TAG, Log.INFO, TAG + ".setupGO -- cleared key: " + "IridiumGO_HasVerifiedSettings");

					// Set only after the key has been cleared, so a failure above leaves the
					// helper uninitialised.
					initialized = true;
				}

				CLogger.logAtPriority(TAG, Log.INFO, TAG + ".setupGO -- mIridiumGO: " + iridiumGO.toString() + " ; mIridiumGOInitialized: "
						+ initialized);
			}
			catch (Exception ex) {
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG + ".setupGO -- problem; setup failed: ", ex);
			}
		}
	}


	/**
	 * Leaves the helper in its pre-setup state; setupGO must run again before any device call.
	 * Exceptions are logged, not thrown.
	 */
	public static void shutdownGO() {
		synchronized (lock) {
			try {
				teardown();

				CLogger.logAtPriority(TAG, Log.INFO, TAG + ".shutdownGO -- mIridiumGO: " + iridiumGO + " ; mIridiumGOInitialized: "
						+ initialized);
			}
			catch (Exception ex) {
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG + ".shutdownGO -- problem; shutdown failed: ", ex);
			}
		}
	} // shutdown

	// tag for the cleanup timer's logging; also used as its lock
	private static final String CLEAN_TAG = "IGO.Cleanup";

	/**
	 * Starts a timer which waits while the Iridium connection is in a transitional state, and cancels
	 * itself once the state is stable or the PollTimer has stopped.
	 */
	public static void startCleanupTimer() {
		// Serialised on CLEAN_TAG rather than lock, so this can run while another thread holds
		// lock.
		synchronized (CLEAN_TAG) {
			CLogger.logAtPriority(CLEAN_TAG, Log.INFO, "startCleanupTimer -- starting....");

			if (!initialized) {
				CLogger.logAtPriority(CLEAN_TAG, Log.WARN, "startCleanupTimer -- mIridiumGOInitialized is false; Iridium not started, or being shutdown. Exiting.");
			}
			else if (cleanupTimer != null) {
				// Only one cleanup timer exists at a time; a new one can start only after
				// stopCleanupTimer clears the field.
				CLogger.logAtPriority(CLEAN_TAG, Log.WARN, "startCleanupTimer -- existing cleanup timer. NOT starting a new one!");
			}
			else {
				final BaseDownloader bd = BaseDownloader.getInstance();

				IGConnectionStatus connStatus = IGConnectionStatus.valueOf((int) readConnectionStatus());
				// The timer is needed only while the stored status is unstable or the downloader
				// reports a transition.
				if (!connStatus.isStable() || bd.isIridiumTransitional()) {

					// Countdown length given to setDuration.
					int intDuration = (int) (180);

					// @formatter:off
					cleanupTimer = new CountDownThread(CLEAN_TAG) {

						/**
						 * Called when the timer is finished.
						 */
						@Override
						public void onFinish(boolean abort) {
							final String onFinLabel = CLEAN_TAG + ".onFinish";
							IGConnectionStatus connStatus = IGConnectionStatus.valueOf((int) readConnectionStatus());

							CLogger.logAtPriority(CLEAN_TAG, Log.VERBOSE, onFinLabel + " -- connectionStatus: " + connStatus.toString());
						}

						@Override
						public void onTick(long millisUntilFinished) {
							boolean stopCountdown = false;

							boolean pollRunning = PollTimer.isRunning();

							// Each tick checks the downloader's live status, not the stored
							// settings key. Both conditions must hold to count as settled.
							boolean settled = bd.getIridiumStatus().isStable() && !bd.isIridiumTransitional();

							// Also stops once PollTimer is not running, since then no more status
							// updates can arrive.
							stopCountdown = settled || !pollRunning;

							if (stopCountdown) {
								// cancel this cleanup timer...
								String reason = pollRunning ? "Stable (final) state" : "PollTimer stopped; so no further 'getStatus' updates to wait for";

								CLogger.logAtPriority(CLEAN_TAG, Log.VERBOSE, "onTick - cancelling countdown. Reason: " + reason);
								// cancel() leaves the cleanupTimer field set; only
								// stopCleanupTimer clears it.
								cancel();
							}
						}
					}; // countdown timer def...
					// @formatter:on

					if (cleanupTimer != null) {
						cleanupTimer.setDuration(intDuration).start();
					}
				}
				else {
					CLogger.logAtPriority(CLEAN_TAG, Log.VERBOSE, "startCleanupTimer - not stopping timer; connectionStatus: "
							+ connStatus + " -- not transitioning");
				}
			}
		}
	} // startCleanup

	// tag for the progress timer's logging
	private static final String PROGRESS_TAG = "IGO.Progress";
	/**
	 * readProgressMessage returns this whenever settings aren't being verified.
	 */
	static final public String PROGRESSMESSAGE_NONE = "\u00A0"; // non-breakable space, to show blank

	/**
	 * Starts a timer which watches the progress amount; if the progress doesn't complete before
	 * the timer finishes, the downloader is told that the Iridium device can't be found.
	 */
	public static void startProgressTimer() {
		CLogger.logAtPriority(PROGRESS_TAG, Log.DEBUG, "startProgressTimer -- starting...");

		// Not synchronised: a repeat call leaves the running timer alone, and a new timer starts
		// only after stopProgressTimer clears the field.
		if (progressTimer != null) {
			CLogger.logAtPriority(PROGRESS_TAG, Log.DEBUG, "startProgressTimer -- Existing timer found. Leaving it running.");
		}
		else if (!initialized) {
			CLogger.logAtPriority(TAG, Log.WARN, "startProgressTimer -- mIridiumGOInitialized is false; Iridium not started, or being shutdown. Exiting.");
		}
		else { // it should be null

			// Resets the stored progress first, so a 1.0 left from an earlier run can't end the
			// new timer on its first tick.
			writeProgressAmount(INVALID_PROGRESS);

			int intDuration = Double.valueOf(10.0).intValue();

			progressTimer = new CountDownThread(PROGRESS_TAG) {

				/**
				 * Called when the timer is finished; 'abort' tells whether it was interrupted.
				 */
				@Override
				public void onFinish(boolean abort) {
					CLogger.logAtPriority(PROGRESS_TAG, Log.DEBUG, "onFinish - interrupted: " + abort);

					// Clears the field so a later startProgressTimer can create a new timer.
					stopProgressTimer();

					// abort true means the timer was cancelled; only a full countdown with no
					// completed progress reports the device as not found.
					if (!abort) {
						CLogger.logAtPriority(PROGRESS_TAG, Log.WARN, "onFinish - signalling iridium not found");
						BaseDownloader downloader = BaseDownloader.getInstance();
						if (downloader != null) {
							downloader.notifyIridiumCantFindDevice();
						}
					}
				} // onFinish

				@Override
				public void onTick(long millisUntilFinished) {
					boolean stopCountdown = false;
					double currentProgress = readProgressAmount();

					// Exact equality: only a stored 1.0 ends the wait. INVALID_PROGRESS and
					// partial values keep it running.
					if (currentProgress == 1.0) {
						// we're fully done thru state lifecycle
						stopCountdown = true;
					}

					if (stopCountdown) {
						stopProgressTimer();
						CLogger.logAtPriority(PROGRESS_TAG, Log.DEBUG, "onTick - cancelling countdown");
					}
					else {
						CLogger.logAtPriority(PROGRESS_TAG, Log.DEBUG, "onTick - remaining: " + millisUntilFinished
								+ " ; currentProgress: " + currentProgress);
					}
				}
			}; // CountDownThread

			if (progressTimer != null) {
				progressTimer.setDuration(intDuration).start();
			}
		}
	} // startProgressTimer

	/**
	 * Shuts down the timer
	 */
	public static void stopCleanupTimer() {
		// Does nothing but log when no timer exists; safe to call twice.
		boolean doIt = (cleanupTimer != null);

		if (doIt) {
			cleanupTimer.cancel();
			cleanupTimer = null;
		}

		CLogger.logAtPriority(CLEAN_TAG, Log.DEBUG, "stopCleanupTimer - done; timer was running? " + doIt);
	} // stopCleanupTimer

	public static void stopProgressTimer() {
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}

		CLogger.logAtPriority(PROGRESS_TAG, Log.DEBUG, "stopProgressTimer - done");
	}
}
